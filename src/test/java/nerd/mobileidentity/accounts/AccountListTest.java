/*
 * Tests the account list across the local keystore and SPI modules by driving the screens with the
 * TestSupport helpers and the LocalStoreAccountsTest helpers. Each test starts the app, imports a
 * local keystore account through the import screens, saves an SPI account straight to storage,
 * then runs the list's onRestart through returnTo before reading its rows. The first test checks
 * both rows and that the PDF signing screen's account picker offers only the account that has a
 * key, then hands that pick back. The second resets each module in turn and checks what remains,
 * also after a new start.
 */
package nerd.mobileidentity.accounts;

import static nerd.mobileidentity.TestSupport.answer;
import static nerd.mobileidentity.TestSupport.click;
import static nerd.mobileidentity.TestSupport.keyPair;
import static nerd.mobileidentity.TestSupport.next;
import static nerd.mobileidentity.TestSupport.returnTo;
import static nerd.mobileidentity.TestSupport.settle;
import static nerd.mobileidentity.TestSupport.startApp;
import static nerd.mobileidentity.TestSupport.text;
import static nerd.mobileidentity.modules.localstore.LocalStoreAccountsTest.importAccount;
import static nerd.mobileidentity.modules.localstore.LocalStoreAccountsTest.openAccounts;
import static nerd.mobileidentity.modules.localstore.LocalStoreAccountsTest.row;
import static nerd.mobileidentity.modules.localstore.LocalStoreAccountsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import nerd.mobileidentity.MobileIdentityActivity;
import nerd.mobileidentity.R;
import nerd.mobileidentity.modules.MobileIdentityModuleManager;
import nerd.mobileidentity.modules.spi.SPIAccountData;
import nerd.mobileidentity.pki.actions.PKISignPdfActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountListTest {
	/** An account of each module: a local keystore account "alice", and an SPI account with no certificate yet. */
	private static MobileIdentityAccountListActivity accountsOfBothModules(MobileIdentityActivity main) throws Exception {
		MobileIdentityAccountListActivity accounts = openAccounts(main);
		importAccount(accounts, "alice", keyPair(), "1234");
		// Saved straight to storage rather than through screens, and with no certificate, so its
		// row reads as nothing imported yet; the 7 is what the row's info text shows after the
		// user-id label.
		new SPIAccountData(main, 7, 9, keyPair(), new byte[16], "0123456789abcdef").save();
		// The SPI account was saved while the list was open, so its onRestart has to run before
		// the list shows two rows.
		returnTo(accounts);
		return accounts;
	}

	@Test
	public void listsBothModulesAndPicksForThePKIScreensOnlyAccountsWithAKey() throws Exception {
		MobileIdentityActivity main = startApp();
		ListView rows = rows(accountsOfBothModules(main));
		assertEquals(2, rows.getCount());
		// The test does not fix the order of the two modules' rows. It finds the local keystore
		// row by its module label and takes the other as the SPI row: if row 0 shows the local
		// keystore label, local is 0 and the SPI row is 1.
		int local = row(rows, 0, R.id.moduleField).equals(main.getString(R.string.local_keystore)) ? 0 : 1;
		assertEquals("alice", row(rows, local, R.id.certText));
		assertEquals(main.getString(R.string.server_protected_identification), row(rows, 1 - local, R.id.moduleField));
		assertEquals(main.getString(R.string.nothing_imported_yet), row(rows, 1 - local, R.id.certText));
		assertTrue(row(rows, 1 - local, R.id.infoText).startsWith(main.getString(R.string.user_id) + ": 7"));

		// Row 0 of the main action list opens the PDF signing screen; next fails if another screen
		// starts.
		shadowOf((ListView) main.findViewById(R.id.actionList)).performItemClick(0);
		PKISignPdfActivity pdf = next(main, PKISignPdfActivity.class);
		click(pdf, R.id.certSelectButton);
		MobileIdentityAccountListActivity picker = next(pdf, MobileIdentityAccountListActivity.class);
		// One row although two accounts exist: the SPI account, which has no certificate, is left
		// out of the picker.
		assertEquals(1, rows(picker).getCount());
		shadowOf(rows(picker)).performItemClick(0);
		assertTrue(picker.isFinishing());
		Intent picked = shadowOf(picker).getResultIntent();
		// The result names the module by its key and the account by a number, which the module
		// manager resolves back to the alias alice.
		assertEquals("mLocalStore", picked.getStringExtra("module"));
		assertEquals("alice", MobileIdentityModuleManager.instance.getModule("mLocalStore")
				.getAccount(main, picked.getIntExtra("account", 0)).getAlias());
		// The picker's own result code and intent go back to the PDF screen, which then shows the
		// chosen alias.
		answer(pdf, shadowOf(picker).getResultCode(), picked);
		assertEquals("alice", text(pdf, R.id.certTitleText));
	}

	@Test
	public void resetEverythingEmptiesTheSPIAccountsWhenConfirmedAndTheKeystore() throws Exception {
		MobileIdentityActivity main = startApp();
		MobileIdentityAccountListActivity accounts = accountsOfBothModules(main);
		assertEquals(2, rows(accounts).getCount());

		// The SPI reset asks first; clicking the positive button confirms it, and settle runs the
		// queued work before the toast is read.
		MobileIdentityModuleManager.instance.getModule("mSPI").resetEverything(accounts);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(main.getString(R.string.deleted_all_accounts), ShadowToast.getTextOfLatestToast());
		returnTo(accounts);
		// Only the SPI account is gone; the local keystore account alice is kept.
		assertEquals(1, rows(accounts).getCount());
		assertEquals("alice", row(rows(accounts), 0, R.id.certText));

		// No dialog is answered here: the local keystore reset empties the list once onRestart
		// runs.
		MobileIdentityModuleManager.instance.getModule("mLocalStore").resetEverything(accounts);
		returnTo(accounts);
		assertEquals(0, rows(accounts).getCount());
		// A new start still lists nothing, so the reset reached stored data, not just the open
		// screen.
		assertEquals(0, rows(openAccounts(startApp())).getCount());
	}
}
