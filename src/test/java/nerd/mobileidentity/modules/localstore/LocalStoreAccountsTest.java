/*
 * Tests the local keystore module through its screens and provides the helpers that
 * AccountListTest also uses. An import runs as: account list menu, module picker, import screen,
 * file picked, password screen for the .p12 whose answer is handed back, continue, then the PIN
 * dialog that sets the new PIN. The tests cover importing, sharing the certificate, reloading on a
 * new start and deleting an account, a details screen started with no account, a file that is no
 * .p12, short and empty .p12 passwords, a wrong then a right PIN when signing, and moving a
 * keystore from the older external location into the app's files.
 */
package nerd.mobileidentity.modules.localstore;

import static nerd.mobileidentity.TestSupport.answer;
import static nerd.mobileidentity.TestSupport.certificate;
import static nerd.mobileidentity.TestSupport.click;
import static nerd.mobileidentity.TestSupport.enterPin;
import static nerd.mobileidentity.TestSupport.file;
import static nerd.mobileidentity.TestSupport.keyPair;
import static nerd.mobileidentity.TestSupport.next;
import static nerd.mobileidentity.TestSupport.p12;
import static nerd.mobileidentity.TestSupport.pickFile;
import static nerd.mobileidentity.TestSupport.returnTo;
import static nerd.mobileidentity.TestSupport.settle;
import static nerd.mobileidentity.TestSupport.startApp;
import static nerd.mobileidentity.TestSupport.text;
import static nerd.mobileidentity.TestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import nerd.mobileidentity.MobileIdentityActivity;
import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccountAddActivity;
import nerd.mobileidentity.accounts.MobileIdentityAccountListActivity;
import nerd.mobileidentity.actions.ActionPinEntryActivity;
import nerd.mobileidentity.certificates.LocalCertificateListActivity;
import nerd.mobileidentity.modules.MobileIdentityModule;
import nerd.mobileidentity.modules.localstore.actions.LocalStoreAccountDetailsActivity;
import nerd.mobileidentity.pki.actions.PKIErrorActivity;
import nerd.mobileidentity.pki.actions.PKIImportActivity;
import nerd.mobileidentity.pki.actions.PKISignActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreAccountsTest {
	/**
	 * Opens the account list from the main menu of the given main screen.
	 */
	public static MobileIdentityAccountListActivity openAccounts(MobileIdentityActivity main) {
		shadowOf(main).clickMenuItem(R.id.menu_accounts);
		return next(main, MobileIdentityAccountListActivity.class);
	}

	/**
	 * Builds a new row view from the adapter for the position and returns the text of the view
	 * with the given id.
	 */
	public static String row(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The account list and the certificate list both use R.id.accountList, so this serves for
	 * both.
	 */
	public static ListView rows(android.app.Activity list) {
		return (ListView) list.findViewById(R.id.accountList);
	}

	/** Accounts, "new account", "local keystore", then the file and its password: the import screen. */
	public static PKIImportActivity startImport(MobileIdentityAccountListActivity accounts, File file, String password) {
		shadowOf(accounts).clickMenuItem(R.id.menu_new_account);
		MobileIdentityAccountAddActivity picker = next(accounts, MobileIdentityAccountAddActivity.class);
		ListView modules = (ListView) picker.findViewById(R.id.actionList);
		// The module is found by its item type, since the test does not fix the order of the
		// module rows.
		for (int i = 0; i < modules.getCount(); i++)
			if (modules.getItemAtPosition(i) instanceof LocalStoreModule)
				shadowOf(modules).performItemClick(i);
		// Choosing the module finishes the picker, which has started the import screen.
		assertTrue(picker.isFinishing());
		PKIImportActivity importer = next(picker, PKIImportActivity.class);
		click(importer, R.id.dataSelectButton);
		pickFile(importer, file);
		// The picked file makes the import screen open the password screen for the .p12 password.
		ActionPinEntryActivity passwordScreen = next(importer, ActionPinEntryActivity.class);
		type(passwordScreen, R.id.pinEdit, password);
		click(passwordScreen, R.id.pinContinueButton);
		// The password screen's result is handed back by hand; toasts from checking the file with
		// that password, such as the invalid-password one, follow this answer.
		answer(importer, shadowOf(passwordScreen).getResultCode(), shadowOf(passwordScreen).getResultIntent());
		return importer;
	}

	/** Imports a new key under the alias, protected by the PIN, through the screens. */
	public static X509Certificate importAccount(MobileIdentityAccountListActivity accounts, String alias, KeyPair key, String pin) throws Exception {
		X509Certificate cert = certificate(alias, alias + "@example.org", key);
		PKIImportActivity importer = startImport(accounts, p12(alias, "p12secret", key, cert), "p12secret");
		click(importer, R.id.continueButton);
		// The PIN dialog sets the PIN for the imported key; the import screen has finished only
		// after it.
		enterPin(pin);
		assertTrue(importer.isFinishing());
		// Runs the list's onRestart so the new account is among its rows.
		returnTo(accounts);
		return cert;
	}

	@Test
	public void importsAP12ThenShowsSendsReloadsAndDeletesTheAccount() throws Exception {
		MobileIdentityActivity main = startApp();
		MobileIdentityAccountListActivity accounts = openAccounts(main);
		shadowOf(accounts).clickMenuItem(R.id.menu_new_account);
		MobileIdentityAccountAddActivity picker = next(accounts, MobileIdentityAccountAddActivity.class);
		ListView modules = (ListView) picker.findViewById(R.id.actionList);
		// Exactly two modules are offered; their labels are compared as sets because the order is
		// not checked.
		assertEquals(2, modules.getCount());
		assertEquals(new HashSet<>(Arrays.asList(main.getString(R.string.localstore_main), main.getString(R.string.spi_main))),
				new HashSet<>(Arrays.asList(((MobileIdentityModule) modules.getItemAtPosition(0)).getListMain(),
						((MobileIdentityModule) modules.getItemAtPosition(1)).getListMain())));

		KeyPair key = keyPair();
		X509Certificate cert = certificate("alice", "alice@example.org", key);
		PKIImportActivity importer = startImport(accounts, p12("alice", "p12secret", key, cert), "p12secret");
		click(importer, R.id.continueButton);
		enterPin("1234");
		// A finished import shows the complete toast and opens the details screen for the new
		// account.
		assertEquals(main.getString(R.string.import_complete), ShadowToast.getTextOfLatestToast());
		LocalStoreAccountDetailsActivity details = next(importer, LocalStoreAccountDetailsActivity.class);
		assertEquals("alice", text(details, R.id.aliasText));

		returnTo(accounts);
		assertEquals(1, rows(accounts).getCount());
		assertEquals("alice", row(rows(accounts), 0, R.id.certText));
		assertEquals(main.getString(R.string.local_keystore), row(rows(accounts), 0, R.id.moduleField));
		// The import also puts the account's certificate in the certificate list, shown as
		// CN=alice.
		shadowOf(main).clickMenuItem(R.id.menu_certificates);
		LocalCertificateListActivity certificates = next(main, LocalCertificateListActivity.class);
		assertEquals(1, rows(certificates).getCount());
		assertEquals("CN=alice", row(rows(certificates), 0, R.id.aliasText));

		// Send opens a chooser around an ACTION_SEND_MULTIPLE intent whose first stream is a file
		// holding the certificate's DER bytes.
		click(details, R.id.sendCertButton);
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(cert.getEncoded(), Files.readAllBytes(new File(files.get(0).getPath()).toPath()));

		// A new start loads the keystore from its file
		accounts = openAccounts(startApp());
		assertEquals("alice", row(rows(accounts), 0, R.id.certText));
		shadowOf(rows(accounts)).performItemClick(0);
		details = next(accounts, LocalStoreAccountDetailsActivity.class);
		assertEquals("alice", text(details, R.id.aliasText));
		click(details, R.id.deleteButton);
		// Deleting asks first; the positive button confirms and settle runs the deletion before
		// the screen is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(details.isFinishing());
		returnTo(accounts);
		assertEquals(0, rows(accounts).getCount());
		// A new start also lists nothing, so the account was removed from the keystore file.
		assertEquals(0, rows(openAccounts(startApp())).getCount());
	}

	@Test
	public void theDetailsScreenStartedWithoutAnAccountCloses() {
		startApp();
		// Started with an empty intent, the details screen finishes during setup.
		assertTrue(Robolectric.buildActivity(LocalStoreAccountDetailsActivity.class, new Intent()).setup().get().isFinishing());
	}

	@Test
	public void aFileThatIsNoP12GivesNoAccount() throws Exception {
		MobileIdentityAccountListActivity accounts = openAccounts(startApp());
		// Bytes that are no keystore give the invalid-password toast once the password is
		// answered; continue then reports no certificate selected and the screen stays open.
		PKIImportActivity importer = startImport(accounts, file("notes.p12", "no keystore".getBytes()), "p12secret");
		assertEquals(importer.getString(R.string.err_password_invalid), ShadowToast.getTextOfLatestToast());
		click(importer, R.id.continueButton);
		assertEquals(importer.getString(R.string.err_no_cert_selected), ShadowToast.getTextOfLatestToast());
		assertFalse(importer.isFinishing());
		returnTo(accounts);
		assertEquals(0, rows(accounts).getCount());
	}

	@Test
	public void aP12WithAShortPasswordImportsAndAnEmptyPasswordIsRefused() throws Exception {
		MobileIdentityAccountListActivity accounts = openAccounts(startApp());
		KeyPair key = keyPair();
		// A .p12 with a four-character password imports without the short-PIN toast.
		File file = p12("bob", "4321", key, certificate("bob", null, key));
		PKIImportActivity importer = startImport(accounts, file, "4321");
		assertFalse(ShadowToast.showedToast(importer.getString(R.string.short_pin)));
		click(importer, R.id.continueButton);
		enterPin("1234");
		assertEquals(importer.getString(R.string.import_complete), ShadowToast.getTextOfLatestToast());
		returnTo(accounts);
		// An empty password to the same file shows the short-PIN toast; showedToast checks every
		// toast shown, not only the latest.
		startImport(accounts, file, "");
		assertTrue(ShadowToast.showedToast(importer.getString(R.string.short_pin)));
	}

	@Test
	public void aWrongPinIsRefusedWithThePKIErrorScreenAndTheRightPinUsesTheKey() throws Exception {
		MobileIdentityActivity main = startApp();
		KeyPair key = keyPair();
		X509Certificate cert = importAccount(openAccounts(main), "alice", key, "1234");
		File data = file("data.txt", "to be signed".getBytes());

		// Row 5 of the main action list opens the signing screen.
		shadowOf((ListView) main.findViewById(R.id.actionList)).performItemClick(5);
		PKISignActivity sign = next(main, PKISignActivity.class);
		click(sign, R.id.dataSelectButton);
		pickFile(sign, data);
		click(sign, R.id.certSelectButton);
		MobileIdentityAccountListActivity picker = next(sign, MobileIdentityAccountListActivity.class);
		// Alice is the only account, at row 0.
		shadowOf(rows(picker)).performItemClick(0);
		answer(sign, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		click(sign, R.id.continueButton);
		// A wrong PIN opens the PKI error screen with code "localstore." plus PASSWORD_INVALID and
		// the invalid-password message, and no .sig file is written.
		enterPin("9999");
		PKIErrorActivity error = next(sign, PKIErrorActivity.class);
		assertEquals("localstore." + LocalStoreErrors.PASSWORD_INVALID, text(error, R.id.errorCode));
		assertEquals(main.getString(R.string.err_password_invalid), text(error, R.id.errorMessage));
		assertFalse(new File(data.getPath() + ".sig").exists());

		// Continue again on the same signing screen with the right PIN writes the signature next
		// to the data as data.txt.sig.
		click(sign, R.id.continueButton);
		enterPin("1234");
		// The JDK's SunRsaSign provider checks the signature as SHA512withRSA against the
		// certificate's public key and the data's bytes.
		Signature verifier = Signature.getInstance("SHA512withRSA", "SunRsaSign");
		verifier.initVerify(cert.getPublicKey());
		verifier.update(Files.readAllBytes(data.toPath()));
		assertTrue(verifier.verify(Files.readAllBytes(new File(data.getPath() + ".sig").toPath())));
	}

	@Test
	public void aKeystoreAtTheOlderExternalLocationMovesToTheAppsFiles() throws Exception {
		KeyPair key = keyPair();
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(null, null);
		store.setKeyEntry("alice", key.getPrivate(), "1234".toCharArray(), new X509Certificate[] { certificate("alice", null, key) });
		// The keystore is written under external storage at the path the app's older location
		// uses, with the key entry protected by 1234.
		File legacy = new File(Environment.getExternalStorageDirectory(), "data/nerd.mobileidentity/modules/localstore/keystore.p12");
		legacy.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(legacy)) {
			store.store(out, "THIS-DOESNT-MATTER-FOR-NOW".toCharArray());
		}
		// A new start finds it there: alice is listed, the old file is gone and a file exists at
		// the same relative path under the app's files directory.
		MobileIdentityAccountListActivity accounts = openAccounts(startApp());
		assertEquals("alice", row(rows(accounts), 0, R.id.certText));
		assertFalse(legacy.exists());
		assertTrue(new File(accounts.getFilesDir(), "data/nerd.mobileidentity/modules/localstore/keystore.p12").exists());
	}
}
