/*
 * Tests the e-mail account screens: adding through the form, listing, editing, the order of the
 * form's checks, and pick mode. Each test opens the list from the main menu and presses continue
 * on an add screen; a finished add screen returns the account's id under "account", which the
 * tests use to load the stored EmailAccount and compare its fields. returnTo runs the list's
 * onRestart before its rows are counted, and rows are read by building each row view from the
 * adapter.
 */
package nerd.mobileidentity.email;

import static nerd.mobileidentity.TestSupport.click;
import static nerd.mobileidentity.TestSupport.next;
import static nerd.mobileidentity.TestSupport.returnTo;
import static nerd.mobileidentity.TestSupport.startApp;
import static nerd.mobileidentity.TestSupport.text;
import static nerd.mobileidentity.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import nerd.mobileidentity.MobileIdentityActivity;
import nerd.mobileidentity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailAccountsTest {
	private static EmailAccountListActivity openList() {
		MobileIdentityActivity main = startApp();
		shadowOf(main).clickMenuItem(R.id.menu_email_accounts);
		return next(main, EmailAccountListActivity.class);
	}

	private static EmailAccountAddActivity add(EmailAccountListActivity list) {
		shadowOf(list).clickMenuItem(R.id.menu_new_email_account);
		return next(list, EmailAccountAddActivity.class);
	}

	/**
	 * Fills the six text fields as name, e-mail, user, password, host, port; the SSL box is left
	 * as it is.
	 */
	private static void fill(Activity add, String name, String email, String user, String pass, String host, String port) {
		type(add, R.id.nameField, name);
		type(add, R.id.emailField, email);
		type(add, R.id.userField, user);
		type(add, R.id.passField, pass);
		type(add, R.id.hostField, host);
		type(add, R.id.portField, port);
	}

	private static String row(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void addsListsEditsAndAddsASecondAccount() {
		EmailAccountListActivity list = openList();
		EmailAccountAddActivity add = add(list);
		fill(add, "Alice", "alice@example.org", "alice", "secret", "smtp.example.org", "465");
		((CheckBox) add.findViewById(R.id.sslBox)).setChecked(true);
		click(add, R.id.continueButton);
		assertTrue(add.isFinishing());
		// The id is read from the finishing add screen's result, with 0 if it is missing, and
		// later loads the stored account.
		int id = shadowOf(add).getResultIntent().getIntExtra("account", 0);

		returnTo(list);
		ListView rows = (ListView) list.findViewById(R.id.accountList);
		assertEquals(1, rows.getCount());
		assertEquals("Alice", row(rows, 0, R.id.nameText));
		assertEquals("alice@example.org", row(rows, 0, R.id.emailText));

		shadowOf(rows).performItemClick(0);
		EmailAccountAddActivity edit = next(list, EmailAccountAddActivity.class);
		assertEquals("smtp.example.org", text(edit, R.id.hostField));
		assertEquals("465", text(edit, R.id.portField));
		assertTrue(((CheckBox) edit.findViewById(R.id.sslBox)).isChecked());
		// Editing shows the stored account's fields but leaves the password empty; typing one
		// replaces it, so the stored password becomes "secret2".
		assertEquals("", text(edit, R.id.passField));
		// Only host and password change, so the port stays 465 and SSL stays on in storage.
		type(edit, R.id.hostField, "mail.example.org");
		type(edit, R.id.passField, "secret2");
		click(edit, R.id.continueButton);
		assertTrue(edit.isFinishing());

		EmailAccountAddActivity second = add(list);
		fill(second, "Bob", "bob@example.org", "bob", "pw", "smtp.example.org", "25");
		click(second, R.id.continueButton);
		assertTrue(second.isFinishing());

		returnTo(list);
		assertEquals(2, rows.getCount());
		EmailAccount stored = new EmailAccount(list, id);
		assertEquals("mail.example.org", stored.vHost);
		assertEquals("secret2", stored.vPass);
		// The port is stored as an Integer parsed from the text "465".
		assertEquals(Integer.valueOf(465), stored.vPort);
		assertTrue(stored.vSSL);
		assertEquals("Bob", row(rows, 1, R.id.nameText));
	}

	@Test
	public void checksRefuseEachMissingValueInTheCodesOrder() {
		EmailAccountListActivity list = openList();
		EmailAccountAddActivity first = add(list);
		fill(first, "Alice", "alice@example.org", "alice", "secret", "smtp.example.org", "465");
		click(first, R.id.continueButton);

		// A single add screen is reused for every step; each refused continue keeps it open and
		// fill overwrites all six fields.
		EmailAccountAddActivity add = add(list);
		// Each step mends only what the previous one was refused for, so the toasts show the order
		// the checks run in. Step 0 is all empty and gets the e-mail error; step 1 uses Alice's
		// address and gets the exists error; step 2 gives a new address and only then the empty
		// name is reported. An empty port and a port of "0" both get the port error.
		String[][] steps = {
				{ "", "", "", "", "", "" },
				{ "", "alice@example.org", "", "", "", "" },
				{ "", "bob@example.org", "", "", "", "" },
				{ "Bob", "bob@example.org", "", "", "", "" },
				{ "Bob", "bob@example.org", "bob", "", "", "" },
				{ "Bob", "bob@example.org", "bob", "pw", "", "" },
				{ "Bob", "bob@example.org", "bob", "pw", "smtp", "" },
				{ "Bob", "bob@example.org", "bob", "pw", "smtp", "0" } };
		int[] messages = { R.string.err_email, R.string.err_email_exists, R.string.err_name, R.string.err_user,
				R.string.err_password, R.string.err_host, R.string.err_port, R.string.err_port };
		for (int i = 0; i < steps.length; i++) {
			String[] s = steps[i];
			fill(add, s[0], s[1], s[2], s[3], s[4], s[5]);
			click(add, R.id.continueButton);
			assertEquals("step " + i, add.getString(messages[i]), ShadowToast.getTextOfLatestToast());
			assertFalse(add.isFinishing());
		}
		// After all eight refusals only Alice is stored.
		assertEquals(1, new EmailAccount(add).getList(add).size());
	}

	@Test
	public void pickModeReturnsTheTappedAccountsId() {
		EmailAccountListActivity list = openList();
		EmailAccountAddActivity add = add(list);
		fill(add, "Alice", "alice@example.org", "alice", "secret", "smtp.example.org", "465");
		click(add, R.id.continueButton);
		add = add(list);
		fill(add, "Bob", "bob@example.org", "bob", "pw", "smtp.example.org", "25");
		click(add, R.id.continueButton);
		int bob = shadowOf(add).getResultIntent().getIntExtra("account", 0);

		// The picker is built directly with returnSelected set, rather than started for a result
		// by another screen.
		EmailAccountListActivity picker = Robolectric.buildActivity(EmailAccountListActivity.class,
				new Intent(list, EmailAccountListActivity.class).putExtra("returnSelected", true)).setup().get();
		// Row 1 is Bob, added second; the picker finishes with RESULT_OK and his id.
		shadowOf((ListView) picker.findViewById(R.id.accountList)).performItemClick(1);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(bob, shadowOf(picker).getResultIntent().getIntExtra("account", 0));
	}
}
