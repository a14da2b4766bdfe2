package nerd.mobileidentity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import nerd.mobileidentity.accounts.MobileIdentityAccountAddActivity;
import nerd.mobileidentity.accounts.MobileIdentityAccountListActivity;
import nerd.mobileidentity.certificates.LocalCertificateAddActivity;
import nerd.mobileidentity.certificates.LocalCertificateListActivity;
import nerd.mobileidentity.modules.localstore.LocalStoreModule;
import nerd.mobileidentity.pki.actions.PKIImportActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Drives the app's screens as a user does, and makes the keys, certificates and files the tests
 * hand to it.
 */
public final class TestSupport {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private TestSupport() {
	}

	/** Launches the app from the launcher intent; operations then run their work in line. */
	public static MobileIdentityActivity startApp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("nerd.mobileidentity", MobileIdentityActivity.class.getName());
		return Robolectric.buildActivity(MobileIdentityActivity.class, launch).setup().get();
	}

	/** Opens the screen that the given one started last, checking that it is of the given type. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent started = shadowOf(from).getNextStartedActivity();
		if (started == null || !type.getName().equals(started.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + started);
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/** Hands a result back for the screen that the activity started last for a result. */
	public static void answer(Activity to, int result, Intent data) {
		Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
		shadowOf(to).receiveResult(started, result, data);
		settle();
	}

	/** Answers the file dialog that the activity opened with the given file. */
	public static void pickFile(Activity to, File file) {
		answer(to, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getAbsolutePath()));
	}

	/** Answers the account list that the activity opened with the given account. */
	public static void pickAccount(Activity to, String module, int account) {
		answer(to, Activity.RESULT_OK, new Intent().putExtra("module", module).putExtra("account", account));
	}

	/** Types into the PIN dialog on screen and continues. */
	public static void enterPin(String pin) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.pinEdit)).setText(pin);
		dialog.findViewById(R.id.pinContinueButton).performClick();
		settle();
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs what the main thread has queued. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SC");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A certificate for subject's key with the given e-mail, signed by issuer's key. */
	public static X509Certificate certificate(String subject, String email, KeyPair key, String issuer, KeyPair issuerKey) throws Exception {
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
				BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 86400000L),
				new Date(System.currentTimeMillis() + 365 * 86400000L), new X500Name("CN=" + subject), key.getPublic());
		if (email != null)
			builder.addExtension(Extension.subjectAlternativeName, false,
					new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
		return new JcaX509CertificateConverter().setProvider("SC").getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SC").build(issuerKey.getPrivate())));
	}

	public static X509Certificate certificate(String subject, String email, KeyPair key) throws Exception {
		return certificate(subject, email, key, subject, key);
	}

	/** A PKCS#12 file holding the key and its certificate under the alias. */
	public static File p12(String alias, String password, KeyPair key, X509Certificate cert) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry(alias, key.getPrivate(), password.toCharArray(), new X509Certificate[] { cert });
		File file = file(alias + ".p12", new byte[0]);
		try (FileOutputStream out = new FileOutputStream(file)) {
			store.store(out, password.toCharArray());
		}
		return file;
	}

	/** A new file of the given name in a folder of its own. */
	public static File file(String name, byte[] data) throws Exception {
		File file = new File(Files.createTempDirectory("mi").toFile(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	/** Whether this process still holds the file open (Linux). */
	public static boolean isOpen(File file) throws IOException {
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds)
				try {
					if (Files.readSymbolicLink(fd).equals(file.toPath().toAbsolutePath()))
						return true;
				} catch (IOException closedMeanwhile) {
				}
		}
		return false;
	}

	/** Comes back to a screen after the one it started has closed (its onRestart runs). */
	public static void returnTo(Activity activity) {
		new android.app.Instrumentation().callActivityOnRestart(activity);
		settle();
	}

	/** Taps the main screen's row and opens the screen it starts. */
	public static <T extends Activity> T openAction(MobileIdentityActivity main, int row, Class<T> type) {
		shadowOf((ListView) main.findViewById(R.id.actionList)).performItemClick(row);
		return next(main, type);
	}

	/** Opens the list that the screen started for a result, taps the row and hands its answer back. */
	public static void choose(Activity from, Class<? extends Activity> picker, int row) {
		Activity list = next(from, picker);
		shadowOf((ListView) list.findViewById(R.id.accountList)).performItemClick(row);
		answer(from, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** Accounts → new account → local keystore → import a .p12 → new PIN. */
	public static void addLocalAccount(MobileIdentityActivity main, KeyPair key, X509Certificate cert, String pin) throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_accounts);
		MobileIdentityAccountListActivity accounts = next(main, MobileIdentityAccountListActivity.class);
		shadowOf(accounts).clickMenuItem(R.id.menu_new_account);
		MobileIdentityAccountAddActivity add = next(accounts, MobileIdentityAccountAddActivity.class);
		ListView modules = (ListView) add.findViewById(R.id.actionList);
		for (int i = 0; i < modules.getCount(); i++)
			if (modules.getItemAtPosition(i) instanceof LocalStoreModule)
				shadowOf(modules).performItemClick(i);
		PKIImportActivity importer = next(add, PKIImportActivity.class);
		click(importer, R.id.dataSelectButton);
		pickFile(importer, p12("key", "p12pass", key, cert));
		answer(importer, Activity.RESULT_OK, new Intent().putExtra("pin", "p12pass"));
		click(importer, R.id.continueButton);
		enterPin(pin);
		assertTrue(importer.isFinishing());
	}

	/** Certificates → new → pick the DER file. */
	public static void addCertificate(MobileIdentityActivity main, X509Certificate cert) throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_certificates);
		LocalCertificateListActivity list = next(main, LocalCertificateListActivity.class);
		shadowOf(list).clickMenuItem(R.id.menu_new_email_account);
		LocalCertificateAddActivity add = next(list, LocalCertificateAddActivity.class);
		click(add, R.id.dataSelectButton);
		pickFile(add, file("cert.der", cert.getEncoded()));
		click(add, R.id.continueButton);
		assertTrue(add.isFinishing());
	}
}
