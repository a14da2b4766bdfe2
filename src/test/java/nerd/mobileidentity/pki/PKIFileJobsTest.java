/*
 * Drives the app's PKI file actions end to end under Robolectric. Each test starts the main
 * screen, adds certificates and a local keystore account through the TestSupport helpers, opens an
 * action by its row, clicks through the screen and enters the PIN. The written files are then
 * checked with iText, the JDK Signature API or Spongy Castle, not with the app's own classes. The
 * key pairs and certificates sit in static fields that appWithOthersCertificate fills on first use
 * and later tests reuse. The setup helpers keep a fixed order: otherCert is stored before any
 * account import adds cert.
 */
package nerd.mobileidentity.pki;

import static nerd.mobileidentity.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collection;

import nerd.mobileidentity.MobileIdentityActivity;
import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccountListActivity;
import nerd.mobileidentity.certificates.LocalCertificateListActivity;
import nerd.mobileidentity.pki.actions.PKICMSCreateActivity;
import nerd.mobileidentity.pki.actions.PKICMSParseActivity;
import nerd.mobileidentity.pki.actions.PKIErrorActivity;
import nerd.mobileidentity.pki.actions.PKISignActivity;
import nerd.mobileidentity.pki.actions.PKISignPdfActivity;
import nerd.mobileidentity.pki.actions.PKISignPdfResultActivity;
import nerd.mobileidentity.pki.actions.PKIVerifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.SignerInformation;

/** The PKI file jobs with a local keystore account, from the main screen's rows. */
@RunWith(RobolectricTestRunner.class)
public class PKIFileJobsTest {
	/** Rows of the main screen. */
	private static final int SIGN_PDF = 0, CREATE_CMS = 3, READ_CMS = 4, SIGN_FILE = 5, VERIFY = 6;
	/**
	 * Filled lazily by appWithOthersCertificate; while key is null, the next call generates all
	 * four values together.
	 */
	private static KeyPair key, otherKey;
	/**
	 * cert belongs to key and is the local account's certificate; otherCert belongs to otherKey
	 * and never gets an account, so it can only serve as a public certificate.
	 */
	private static X509Certificate cert, otherCert;

	/**
	 * Starts the app and makes a local keystore account for key and cert as a user does; its PIN is "1234". The
	 * import stores cert in the certificates list too, after otherCert (row 1).
	 */
	private static MobileIdentityActivity appWithAccount() throws Exception {
		MobileIdentityActivity main = appWithOthersCertificate();
		// Every enterPin in these tests must match this PIN; signFile with any other PIN ends on
		// the PKI error screen.
		addLocalAccount(main, key, cert, "1234");
		return main;
	}

	/** Starts the app with otherCert, someone's with no account here, added on the certificates screen (row 0). */
	private static MobileIdentityActivity appWithOthersCertificate() throws Exception {
		// key, cert, otherKey and otherCert are set together, so checking key alone tells whether
		// all four exist.
		if (key == null) {
			key = keyPair();
			cert = certificate("Alice", "alice@example.org", key);
			otherKey = keyPair();
			otherCert = certificate("Bob", "bob@example.org", otherKey);
		}
		// A fresh app each call, then otherCert goes in first so it takes certificate row 0 before
		// an account import adds cert.
		MobileIdentityActivity main = startApp();
		addCertificate(main, otherCert);
		return main;
	}

	/**
	 * Reads only the latest toast, so it checks the message raised by the most recent click.
	 */
	private static void assertAlert(Activity activity, int message) {
		assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
	}

	/** The intent that the chooser the activity started last offers. */
	private static Intent chosen(Activity activity) {
		// The next started activity is the chooser; the intent it offers is stored in its
		// EXTRA_INTENT. Each call takes one entry off the shadow's queue of started activities.
		return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	private static byte[] sign(KeyPair signer, byte[] data) throws Exception {
		// SHA512withRSA is the algorithm signsAFile checks the app's output with, so signatures
		// made here match what the app's verify screen expects.
		Signature signature = Signature.getInstance("SHA512withRSA");
		signature.initSign(signer.getPrivate());
		signature.update(data);
		return signature.sign();
	}

	@Test
	public void signsAPdf() throws Exception {
		// The first two continue clicks check the guard order: with nothing picked the toast asks
		// for a certificate, and with only a certificate it asks for the PDF.
		MobileIdentityActivity main = appWithAccount();
		File pdf = pdf("doc.pdf");

		PKISignPdfActivity sign = openAction(main, SIGN_PDF, PKISignPdfActivity.class);
		click(sign, R.id.continueButton);
		assertAlert(sign, R.string.err_select_certificate);
		click(sign, R.id.certSelectButton);
		choose(sign, MobileIdentityAccountListActivity.class, 0);
		click(sign, R.id.continueButton);
		assertAlert(sign, R.string.err_no_pdf_to_sign);
		click(sign, R.id.dataSelectButton);
		pickFile(sign, pdf);
		type(sign, R.id.reasonText, "Approved");
		type(sign, R.id.locationText, "Ljubljana");
		click(sign, R.id.continueButton);
		enterPin("1234");

		PKISignPdfResultActivity result = next(sign, PKISignPdfResultActivity.class);
		// Without overwriteFile the signed copy goes beside the source with .signed before the
		// extension, so doc.pdf becomes doc.signed.pdf.
		String signed = pdf.getParent() + "/doc.signed.pdf";
		assertEquals(signed, text(result, R.id.sigFile));
		PdfPKCS7 signature = pdfSignature(signed);
		assertEquals("Approved", signature.getReason());
		assertEquals("Ljubljana", signature.getLocation());

		// View and Send each open a chooser. View carries the signed file as its data URI. Send
		// carries it as the first EXTRA_STREAM entry of an ACTION_SEND_MULTIPLE list.
		click(result, R.id.viewButton);
		Intent view = chosen(result);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(signed, view.getData().getPath());
		click(result, R.id.sendButton);
		Intent send = chosen(result);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(signed, ((Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getPath());

		// The second run picks the data before the certificate, so the order of picks does not
		// matter. It also ticks overwriteFile, which makes the result path the source file itself.
		sign = openAction(main, SIGN_PDF, PKISignPdfActivity.class);
		click(sign, R.id.dataSelectButton);
		pickFile(sign, pdf);
		click(sign, R.id.certSelectButton);
		choose(sign, MobileIdentityAccountListActivity.class, 0);
		click(sign, R.id.overwriteFile);
		click(sign, R.id.continueButton);
		enterPin("1234");
		assertEquals(pdf.getPath(), text(next(sign, PKISignPdfResultActivity.class), R.id.sigFile));
		// doc.pdf was unsigned until now, so pdfSignature's one-signature check proves the
		// overwrite replaced it with a whole-file signed PDF.
		pdfSignature(pdf.getPath());
	}

	@Test
	public void visibleSignatureShowsOnTheFirstPage() throws Exception {
		MobileIdentityActivity main = appWithAccount();
		File pdf = pdf("shown.pdf");
		PKISignPdfActivity sign = openAction(main, SIGN_PDF, PKISignPdfActivity.class);
		click(sign, R.id.dataSelectButton);
		pickFile(sign, pdf);
		click(sign, R.id.certSelectButton);
		choose(sign, MobileIdentityAccountListActivity.class, 0);
		// Ticking signatureVisible is what sets this test apart from signsAPdf; the field
		// rectangle checked below depends on it.
		click(sign, R.id.signatureVisible);
		click(sign, R.id.overwriteFile);
		click(sign, R.id.continueButton);
		enterPin("1234");
		next(sign, PKISignPdfResultActivity.class);
		AcroFields fields = new PdfReader(pdf.getPath()).getAcroFields();
		// getFieldPositions returns the page and then the rectangle as lower-left x, y and
		// upper-right x, y. A visible box needs right > left and top > bottom.
		float[] position = fields.getFieldPositions((String) fields.getSignatureNames().get(0));
		assertEquals(1, position[0], 0); // page
		assertTrue(position[3] > position[1] && position[4] > position[2]);
	}

	private static File pdf(String name) throws Exception {
		// The file helper creates the empty file, and iText then writes a one-page PDF with one
		// paragraph into it.
		File pdf = file(name, new byte[0]);
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(pdf));
		document.open();
		document.add(new Paragraph("Hello"));
		// Closing the document finishes the PDF trailer and closes the stream the writer was
		// given; before this the file is not a readable PDF.
		document.close();
		return pdf;
	}

	/** The PDF's one signature, as iText reads it: it covers the whole file, verifies and names the account's certificate. */
	private static PdfPKCS7 pdfSignature(String pdf) throws Exception {
		// signatureCoversWholeDocument is false when bytes follow the signed revision, so this
		// also catches a later incremental write.
		AcroFields fields = new PdfReader(pdf).getAcroFields();
		assertEquals(1, fields.getSignatureNames().size());
		String name = (String) fields.getSignatureNames().get(0);
		assertTrue(fields.signatureCoversWholeDocument(name));
		// verifySignature parses the PKCS#7 data of the named field; verify() then recomputes the
		// digest over the signed byte ranges and checks it.
		PdfPKCS7 signature = fields.verifySignature(name);
		assertTrue(signature.verify());
		// cert is the account's certificate, so this ties the signature to the account chosen at
		// row 0.
		assertEquals(cert, signature.getSigningCertificate());
		return signature;
	}

	/** Sign file → pick the data → the account → continue → the PIN. */
	private static PKISignActivity signFile(MobileIdentityActivity main, File data, String pin) {
		// Picks the data before the certificate and always takes account row 0, the only account
		// these tests add.
		PKISignActivity sign = openAction(main, SIGN_FILE, PKISignActivity.class);
		click(sign, R.id.dataSelectButton);
		pickFile(sign, data);
		click(sign, R.id.certSelectButton);
		choose(sign, MobileIdentityAccountListActivity.class, 0);
		click(sign, R.id.continueButton);
		// With a wrong PIN the helper still returns the sign activity, and the caller reads the
		// error screen with next.
		enterPin(pin);
		return sign;
	}

	@Test
	public void signsAFile() throws Exception {
		MobileIdentityActivity main = appWithAccount();
		File data = file("data.txt", "some data".getBytes());
		PKISignActivity sign = signFile(main, data, "1234");

		// The signature goes beside the data with .sig appended. It is a raw SHA512withRSA
		// signature, since the plain JDK verifier below reads it with no CMS parsing.
		assertEquals(data.getPath() + ".sig", text(sign, R.id.sigFile));
		Signature check = Signature.getInstance("SHA512withRSA");
		check.initVerify(cert);
		check.update(read(data.getPath()));
		assertTrue(check.verify(read(data.getPath() + ".sig")));
	}

	@Test
	public void unwritableSignatureEndsOnThePKIErrorScreen() throws Exception {
		MobileIdentityActivity main = appWithAccount();
		File data = file("blocked.txt", "some data".getBytes());
		// A directory at the .sig path makes only the save step fail, while the PIN and key still
		// work.
		new File(data.getPath() + ".sig").mkdirs(); // a folder stands where the signature goes
		PKISignActivity sign = signFile(main, data, "1234");
		PKIErrorActivity error = next(sign, PKIErrorActivity.class);
		assertEquals(main.getString(R.string.err_could_not_save_signature), text(error, R.id.errorMessage));
		// The result layout stays hidden, so a failed save shows no path.
		assertFalse(sign.findViewById(R.id.layoutResult).isShown());
	}

	@Test
	public void verifiesASignatureWithAStoredCertificate() throws Exception {
		// Only otherCert is stored and no account exists: verifying needs a stored certificate,
		// not a key.
		MobileIdentityActivity main = appWithOthersCertificate();
		File data = file("report.txt", "signed by Bob".getBytes());
		File sig = new File(data.getPath() + ".sig");
		// Signed with otherKey outside the app, so a valid result means the app found otherCert
		// among the stored certificates.
		Files.write(sig.toPath(), sign(otherKey, read(data.getPath())));

		PKIVerifyActivity verify = openAction(main, VERIFY, PKIVerifyActivity.class);
		click(verify, R.id.continueButton);
		assertAlert(verify, R.string.err_select_both_files);
		// Picking only the data fills the signature path by appending .sig. The second run picks
		// only the signature and gets the data path by dropping .sig.
		click(verify, R.id.selectFileButton);
		pickFile(verify, data);
		assertEquals(sig.getPath(), text(verify, R.id.selectedSignatureText));
		click(verify, R.id.continueButton);
		assertEquals(main.getString(R.string.valid), text(verify, R.id.signatureStatus));

		// The same signature over changed data must report invalid.
		Files.write(data.toPath(), "changed".getBytes());
		verify = openAction(main, VERIFY, PKIVerifyActivity.class);
		click(verify, R.id.selectSignatureButton);
		pickFile(verify, sig);
		assertEquals(data.getPath(), text(verify, R.id.selectedFileText));
		click(verify, R.id.continueButton);
		assertEquals(main.getString(R.string.invalid), text(verify, R.id.signatureStatus));
	}

	@Test
	public void verifiesPastAStoredCertificateWhoseKeyIsNotRSA() throws Exception {
		MobileIdentityActivity main = startApp();
		// The EC certificate is stored before Bob's RSA one. Verification has to move past a
		// certificate whose key is not RSA and still reach the match. "SC" is the Spongy Castle
		// provider.
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "SC");
		ec.initialize(256);
		addCertificate(main, certificate("Eve", null, ec.generateKeyPair(), "Test CA", keyPair()));
		KeyPair bob = keyPair();
		addCertificate(main, certificate("Bob", null, bob));
		File data = file("report.txt", "signed by Bob".getBytes());
		Files.write(new File(data.getPath() + ".sig").toPath(), sign(bob, read(data.getPath())));

		PKIVerifyActivity verify = openAction(main, VERIFY, PKIVerifyActivity.class);
		click(verify, R.id.selectFileButton);
		pickFile(verify, data);
		click(verify, R.id.continueButton);
		assertEquals(main.getString(R.string.valid), text(verify, R.id.signatureStatus));
	}

	/** The content of an envelope as Spongy Castle reads it: decrypted with key, and its signature checked with cert. */
	private static byte[] openWithSpongyCastle(byte[] envelope, boolean signed, boolean encrypted) throws Exception {
		// Only the first recipient is opened; the tests encrypt to cert alone, so key is the one
		// that decrypts it.
		if (encrypted)
			envelope = ((RecipientInformation) new CMSEnvelopedData(envelope).getRecipientInfos().getRecipients().iterator().next())
					.getContent(key.getPrivate(), "SC");
		if (signed) {
			CMSSignedData data = new CMSSignedData(envelope);
			// Only the first signer is checked, against cert.
			assertTrue(((SignerInformation) data.getSignerInfos().getSigners().iterator().next()).verify(cert, "SC"));
			// getSignedContent gives the encapsulated content, so this expects the data inside the
			// envelope rather than a detached signature.
			envelope = (byte[]) data.getSignedContent().getContent();
		}
		return envelope;
	}

	@Test
	public void createsAndOpensEnvelopes() throws Exception {
		MobileIdentityActivity main = appWithAccount();
		byte[] bytes = "envelope content".getBytes();
		// The nanoTime suffix gives a new name on each run, so the .envelope path does not already
		// exist from an earlier run.
		File data = file("cms" + System.nanoTime() + ".txt", bytes);
		File envelope = new File(data.getPath() + ".envelope");

		PKICMSCreateActivity create = openAction(main, CREATE_CMS, PKICMSCreateActivity.class);
		// Validation runs in a fixed order: data first, then sign or encrypt, then a certificate
		// when signing, then a recipient when encrypting. Each toast appears only once the earlier
		// conditions pass.
		click(create, R.id.continueButton);
		assertAlert(create, R.string.err_no_data);
		click(create, R.id.dataInspectButton);
		pickFile(create, data);
		// Once a file is picked, the same button opens it in a viewer instead of picking again.
		click(create, R.id.dataInspectButton); // now shows the picked file
		assertEquals(data.getPath(), shadowOf(create).getNextStartedActivity().getData().getPath());
		click(create, R.id.continueButton);
		assertAlert(create, R.string.err_sign_or_encrypt);
		click(create, R.id.checkSign);
		click(create, R.id.continueButton);
		assertAlert(create, R.string.err_select_certificate);
		// Unticking sign before ticking encrypt isolates the recipient check from the certificate
		// check.
		click(create, R.id.checkSign);
		click(create, R.id.checkEncrypt);
		click(create, R.id.continueButton);
		assertAlert(create, R.string.err_select_recipient);

		// Three modes run in turn: sign only, encrypt only, then both. Each writes the same
		// .envelope path and replaces the previous envelope.
		for (boolean[] mode : new boolean[][] { { true, false }, { false, true }, { true, true } }) {
			boolean signed = mode[0], encrypted = mode[1];
			create = openAction(main, CREATE_CMS, PKICMSCreateActivity.class);
			click(create, R.id.dataInspectButton);
			pickFile(create, data);
			if (signed) {
				click(create, R.id.checkSign);
				click(create, R.id.certSelectButton);
				choose(create, MobileIdentityAccountListActivity.class, 0);
			}
			if (encrypted) {
				click(create, R.id.checkEncrypt);
				click(create, R.id.rcptSelectButton);
				choose(create, LocalCertificateListActivity.class, 1); // the account's own
			}
			click(create, R.id.continueButton);
			// A PIN is asked only when signing; encryption needs just the recipient's public
			// certificate.
			if (signed)
				enterPin("1234");
			assertEquals(envelope.getPath(), text(create, R.id.envelopePath));
			// Spongy Castle must return the exact input bytes. With both modes it opens the
			// encrypted layer first and parses the result as signed data, which matches the app
			// signing before it encrypts.
			assertArrayEquals(bytes, openWithSpongyCastle(read(envelope.getPath()), signed, encrypted));
			click(create, R.id.sendButton);
			assertEquals(envelope.getPath(), ((Uri) chosen(create).getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

			PKICMSParseActivity parse = openAction(main, READ_CMS, PKICMSParseActivity.class);
			click(parse, R.id.dataSelectButton);
			pickFile(parse, envelope);
			click(parse, R.id.continueButton);
			// Reading asks for the PIN only when the envelope is encrypted, to decrypt with the
			// account's key; checking the signature needs none.
			if (encrypted)
				enterPin("1234");
			assertEquals(main.getString(encrypted ? R.string.mail_decrypted : R.string.mail_not_encrypted), text(parse, R.id.encryptionStatus));
			assertEquals(main.getString(signed ? R.string.valid_signature : R.string.mail_not_signed), text(parse, R.id.signatureStatus));
			click(parse, R.id.openButton);
			// Open starts a viewer on a file that holds the recovered content.
			assertArrayEquals(bytes, read(shadowOf(parse).getNextStartedActivity().getData().getPath()));
		}
	}

	@Test
	public void signedEnvelopeCarriesTheSignersCertificate() throws Exception {
		MobileIdentityActivity main = appWithAccount();
		File data = file("cms" + System.nanoTime() + ".txt", "signed".getBytes());
		PKICMSCreateActivity create = openAction(main, CREATE_CMS, PKICMSCreateActivity.class);
		click(create, R.id.dataInspectButton);
		pickFile(create, data);
		click(create, R.id.checkSign);
		click(create, R.id.certSelectButton);
		choose(create, MobileIdentityAccountListActivity.class, 0);
		click(create, R.id.continueButton);
		enterPin("1234");
		assertFalse(isOpen(new File(data.getPath() + ".envelope")));
		// getMatches(null) returns every certificate in the store; exactly one means the signer's
		// certificate travels alone, with no chain.
		Collection<?> certs = new CMSSignedData(read(data.getPath() + ".envelope")).getCertificates().getMatches(null);
		assertEquals(1, certs.size());
		assertArrayEquals(cert.getEncoded(), ((X509CertificateHolder) certs.iterator().next()).getEncoded());
	}

	@Test
	public void failuresEndOnThePKIErrorScreen() throws Exception {
		MobileIdentityActivity main = appWithAccount();
		File data = file("cms" + System.nanoTime() + ".txt", "for Bob".getBytes());
		PKICMSCreateActivity create = openAction(main, CREATE_CMS, PKICMSCreateActivity.class);
		click(create, R.id.dataInspectButton);
		pickFile(create, data);
		click(create, R.id.checkEncrypt);
		click(create, R.id.rcptSelectButton);
		choose(create, LocalCertificateListActivity.class, 0); // otherCert, with no account here
		// No PIN is needed here, because encrypting to otherCert uses only its public key.
		click(create, R.id.continueButton);

		PKICMSParseActivity parse = openAction(main, READ_CMS, PKICMSParseActivity.class);
		click(parse, R.id.dataSelectButton);
		pickFile(parse, new File(data.getPath() + ".envelope"));
		// Reading fails because no account holds otherKey, and the flow moves to the PKI error
		// screen.
		click(parse, R.id.continueButton);
		PKIErrorActivity error = next(parse, PKIErrorActivity.class);
		// The error code shows as a prefix and a number joined by a dot: pki. plus the PKIErrors
		// constant.
		assertEquals("pki." + PKIErrors.CMS_PARSE_NO_CERT_TO_DECRYPT, text(error, R.id.errorCode));
		assertEquals(main.getString(R.string.err_pki_cms_parse_no_cert_to_decrypt), text(error, R.id.errorMessage));

		// PIN 4321 against the stored 1234 gives the local store's code 100 rather than a pki
		// code.
		PKISignActivity sign = signFile(main, data, "4321");
		error = next(sign, PKIErrorActivity.class);
		assertEquals("localstore.100", text(error, R.id.errorCode));
		assertEquals(main.getString(R.string.err_password_invalid), text(error, R.id.errorMessage));
	}

	/** Other apps hand data over as a content:// or file:// URI or as "dataBytes", and get the result back. */
	@Test
	public void answersCallsFromOtherApps() throws Exception {
		MobileIdentityActivity main = appWithAccount();
		byte[] bytes = "from another app".getBytes();
		Uri content = Uri.parse("content://other.app/document");
		// Registers bytes for the content URI, so the activity reads them through the content
		// resolver as it would another app's document.
		shadowOf(main.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(bytes));
		String name = "other" + System.nanoTime() + ".txt";

		// dataFileName names the output. The envelope lands in the app's cms folder with .envelope
		// appended, and its path comes back as the result data along with RESULT_OK.
		PKICMSCreateActivity create = Robolectric.buildActivity(PKICMSCreateActivity.class,
				new Intent().setData(content).putExtra("dataFileName", name)).setup().get();
		click(create, R.id.checkEncrypt);
		click(create, R.id.rcptSelectButton);
		choose(create, LocalCertificateListActivity.class, 1);
		click(create, R.id.continueButton);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		String envelope = shadowOf(create).getResultIntent().getData().getPath();
		assertEquals("/sdcard/data/nerd.mobileidentity/cms/" + name + ".envelope", envelope);

		PKICMSParseActivity parse = Robolectric.buildActivity(PKICMSParseActivity.class,
				new Intent().setData(Uri.fromFile(new File(envelope))).putExtra("showResult", false)).setup().get();
		enterPin("1234");
		Intent parsed = shadowOf(parse).getResultIntent();
		assertTrue(parsed.getBooleanExtra("encrypted", false));
		// The default passed is true, so false here means the extra was set to false.
		assertFalse(parsed.getBooleanExtra("signed", true));
		assertArrayEquals(bytes, read(parsed.getData().getPath()));

		// With dataBytes and no file name, only the cms folder prefix of the envelope path is
		// fixed.
		create = Robolectric.buildActivity(PKICMSCreateActivity.class, new Intent().putExtra("dataBytes", bytes)).setup().get();
		click(create, R.id.checkSign);
		click(create, R.id.certSelectButton);
		choose(create, MobileIdentityAccountListActivity.class, 0);
		click(create, R.id.continueButton);
		enterPin("1234");
		envelope = shadowOf(create).getResultIntent().getData().getPath();
		assertTrue(envelope.startsWith("/sdcard/data/nerd.mobileidentity/cms/"));
		assertArrayEquals(bytes, openWithSpongyCastle(read(envelope), true, false));

		// Bytes that are not CMS read as neither encrypted nor signed and come back unchanged.
		parse = Robolectric.buildActivity(PKICMSParseActivity.class,
				new Intent().putExtra("dataBytes", bytes).putExtra("showResult", false)).setup().get();
		parsed = shadowOf(parse).getResultIntent();
		assertFalse(parsed.getBooleanExtra("encrypted", true));
		assertFalse(parsed.getBooleanExtra("signed", true));
		assertArrayEquals(bytes, read(parsed.getData().getPath()));

		// dataBytes and signatureBytes together verify on creation, with no clicks; back then
		// returns verified in the result.
		PKIVerifyActivity verify = Robolectric.buildActivity(PKIVerifyActivity.class,
				new Intent().putExtra("dataBytes", bytes).putExtra("signatureBytes", sign(key, bytes))).setup().get();
		assertEquals(main.getString(R.string.valid), text(verify, R.id.signatureStatus));
		click(verify, R.id.backButton);
		assertTrue(shadowOf(verify).getResultIntent().getBooleanExtra("verified", false));
	}
}
