/*
 * Tests the local certificate store through its list and add screens. Certificates made by
 * TestSupport are written as DER or PEM files and handed to the add screen as the file picker's
 * answer; returnTo then runs the list's onRestart so its rows can be read through the adapter. The
 * tests cover import in both encodings, the details view, deletion by long press, refusal of a
 * file that is no certificate or of no file at all, and pick mode, where the envelope screen opens
 * the list for a result and receives the tapped certificate.
 */
package nerd.mobileidentity.certificates;

import static nerd.mobileidentity.TestSupport.answer;
import static nerd.mobileidentity.TestSupport.certificate;
import static nerd.mobileidentity.TestSupport.click;
import static nerd.mobileidentity.TestSupport.file;
import static nerd.mobileidentity.TestSupport.keyPair;
import static nerd.mobileidentity.TestSupport.next;
import static nerd.mobileidentity.TestSupport.pickFile;
import static nerd.mobileidentity.TestSupport.returnTo;
import static nerd.mobileidentity.TestSupport.startApp;
import static nerd.mobileidentity.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Base64;

import nerd.mobileidentity.MobileIdentityActivity;
import nerd.mobileidentity.R;
import nerd.mobileidentity.pki.actions.PKICMSCreateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CertificatesTest {
	/**
	 * Starts a new app, for tests that do not need the main screen afterwards.
	 */
	private static LocalCertificateListActivity openList() {
		return openList(startApp());
	}

	private static LocalCertificateListActivity openList(MobileIdentityActivity main) {
		shadowOf(main).clickMenuItem(R.id.menu_certificates);
		return next(main, LocalCertificateListActivity.class);
	}

	/** Imports the file through the add screen and returns the add screen. */
	private static LocalCertificateAddActivity importFile(LocalCertificateListActivity list, File file) {
		shadowOf(list).clickMenuItem(R.id.menu_new_email_account);
		LocalCertificateAddActivity add = next(list, LocalCertificateAddActivity.class);
		// With a null file the select button is never pressed, so continue runs with no file
		// chosen; the missing-file test relies on this.
		if (file != null) {
			click(add, R.id.dataSelectButton);
			pickFile(add, file);
		}
		// The add screen is returned whether or not it finished, so callers check isFinishing and
		// the latest toast themselves.
		click(add, R.id.continueButton);
		return add;
	}

	private static File der(X509Certificate cert) throws Exception {
		return file("cert.der", cert.getEncoded());
	}

	private static File pem(X509Certificate cert) throws Exception {
		// PEM here is the DER bytes in MIME Base64, which breaks lines at 76 characters, between
		// the BEGIN and END CERTIFICATE lines.
		return file("cert.pem", ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
				+ "\n-----END CERTIFICATE-----\n").getBytes("US-ASCII"));
	}

	private static View row(ListView list, int position) {
		// Passing no view to reuse makes the adapter build a new row view for the position, so its
		// texts can be read without a laid-out list.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search of the view tree for the first TextView whose text equals the given
	 * string; returns null when none matches.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void importsDerAndPemListsOpensDetailsAndDeletes() throws Exception {
		X509Certificate alice = certificate("Alice", "alice@example.org", keyPair());
		// Bob has no e-mail, so his certificate has no subject alternative name and his row hides
		// the extra row.
		X509Certificate bob = certificate("Bob", null, keyPair());
		LocalCertificateListActivity list = openList();
		LocalCertificateAddActivity add = importFile(list, der(alice));
		assertEquals(add.getString(R.string.certificate_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		assertTrue(importFile(list, pem(bob)).isFinishing());
		returnTo(list);

		ListView rows = (ListView) list.findViewById(R.id.accountList);
		assertEquals(2, rows.getCount());
		// Rows follow import order, Alice from DER first and Bob from PEM second, and the alias
		// text is the subject name in "CN=" form.
		assertEquals("CN=Alice", rowText(rows, 0, R.id.aliasText));
		assertEquals("alice@example.org", rowText(rows, 0, R.id.extraText));
		assertEquals("CN=Bob", rowText(rows, 1, R.id.aliasText));
		assertEquals(View.GONE, row(rows, 1).findViewById(R.id.extraRow).getVisibility());

		shadowOf(rows).performItemClick(0);
		// Tapping a row opens the add screen again as a details view: the add part and continue
		// button are hidden and cancel reads back.
		LocalCertificateAddActivity details = next(list, LocalCertificateAddActivity.class);
		String shown = text(details, R.id.detailsText);
		assertTrue(shown, shown.contains("CN=Alice") && shown.contains("alice@example.org"));
		assertEquals(View.GONE, details.findViewById(R.id.addLayout).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.continueButton).getVisibility());
		assertEquals(details.getString(R.string.back), text(details, R.id.cancelButton));
		click(details, R.id.cancelButton);
		assertTrue(details.isFinishing());

		// The long-press listener is called directly for position 1, Bob; the delete entry it puts
		// on screen is then found by its text in the list's window and clicked.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, 1), 1, 1);
		View delete = findText(list.getWindow().getDecorView(), list.getString(R.string.delete));
		delete.performClick();
		// The list shrinks without returnTo, and a new LocalCertificate read of storage also holds
		// just one.
		assertEquals(1, rows.getCount());
		assertEquals("CN=Alice", rowText(rows, 0, R.id.aliasText));
		assertEquals(1, new LocalCertificate(list).getList(list).size());
	}

	@Test
	public void aFileThatIsNoCertificateOrNoFileStoresNothing() throws Exception {
		LocalCertificateListActivity list = openList();
		// A text file is refused with the invalid-certificate toast and the add screen stays open.
		LocalCertificateAddActivity add = importFile(list, file("notes.txt", "not a certificate".getBytes()));
		assertEquals(add.getString(R.string.err_invalid_cert_selected), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		add = importFile(list, null);
		assertEquals(add.getString(R.string.err_no_cert_selected), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		returnTo(list);
		// Neither refused attempt stored anything.
		assertEquals(0, ((ListView) list.findViewById(R.id.accountList)).getCount());
	}

	@Test
	public void pickModeReturnsTheTappedCertificatesIdToTheEnvelopeScreen() throws Exception {
		MobileIdentityActivity main = startApp();
		LocalCertificateListActivity list = openList(main);
		importFile(list, der(certificate("Alice", null, keyPair())));
		importFile(list, der(certificate("Bob", null, keyPair())));

		// Row 3 of the main action list opens the envelope screen; the encrypt box is checked
		// before the recipient button is pressed.
		shadowOf((ListView) main.findViewById(R.id.actionList)).performItemClick(3);
		PKICMSCreateActivity envelope = next(main, PKICMSCreateActivity.class);
		click(envelope, R.id.checkEncrypt);
		click(envelope, R.id.rcptSelectButton);
		LocalCertificateListActivity picker = next(envelope, LocalCertificateListActivity.class);
		// Row 1 is Bob, the second import, so the envelope screen then shows his subject name.
		shadowOf((ListView) picker.findViewById(R.id.accountList)).performItemClick(1);
		assertTrue(picker.isFinishing());
		answer(envelope, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("CN=Bob", text(envelope, R.id.rcptSelectedText));
	}
}
