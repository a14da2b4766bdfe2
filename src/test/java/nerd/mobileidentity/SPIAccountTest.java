/*
 * Drives one SPI account end to end under Robolectric against an SPIServerStandIn: adding it by
 * QR, checking its PIN, recovering and deleting it, making a key and certificate request,
 * importing an issued certificate or a PKCS#12 file, and signing a file and a PDF with it. Before
 * each test, start opens a fresh server, stores its URL in the static
 * SPIServerRequest.vServerHostName and starts the app, and stopServer closes the server after.
 * Private helpers chain the screens: addAccount reaches the details screen, newCertificate and
 * addCertificate run from it, sentRequest reads back the request file, and signFileVerifies and
 * signPdf go through the main action list.
 */
package nerd.mobileidentity;

import static nerd.mobileidentity.SPIAddAccountTest.verify;
import static nerd.mobileidentity.TestSupport.answer;
import static nerd.mobileidentity.TestSupport.click;
import static nerd.mobileidentity.TestSupport.enterPin;
import static nerd.mobileidentity.TestSupport.next;
import static nerd.mobileidentity.TestSupport.pickFile;
import static nerd.mobileidentity.TestSupport.returnTo;
import static nerd.mobileidentity.TestSupport.settle;
import static nerd.mobileidentity.TestSupport.startApp;
import static nerd.mobileidentity.TestSupport.text;
import static nerd.mobileidentity.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;

import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.accounts.MobileIdentityAccountListActivity;
import nerd.mobileidentity.modules.spi.actions.SPIAccountDetailsActivity;
import nerd.mobileidentity.modules.spi.actions.SPIAddAccountActivity;
import nerd.mobileidentity.modules.spi.actions.SPIAddAccountResultActivity;
import nerd.mobileidentity.modules.spi.actions.SPIErrorActivity;
import nerd.mobileidentity.modules.spi.requests.SPIServerRequest;
import nerd.mobileidentity.pki.actions.PKIErrorActivity;
import nerd.mobileidentity.pki.actions.PKIImportActivity;
import nerd.mobileidentity.pki.actions.PKIImportCertificateActivity;
import nerd.mobileidentity.pki.actions.PKINewCertificateActivity;
import nerd.mobileidentity.pki.actions.PKISignActivity;
import nerd.mobileidentity.pki.actions.PKISignPdfActivity;
import nerd.mobileidentity.pki.actions.PKISignPdfResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.jce.PKCS10CertificationRequest;
import org.spongycastle.openssl.PEMReader;

import spiserver.SPIServerStandIn;

/** An SPI account's details, its key and certificate, and signing with it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SPIAccountTest {
	/**
	 * The account PIN given when the account is added; addCertificate, signFileVerifies and
	 * signPdf always enter this one, so a test that changes the PIN can't use them afterwards.
	 */
	private static final String PIN = "135790";
	/**
	 * One test replaces this server midway, so stopServer closes whichever server is current.
	 */
	private SPIServerStandIn server;
	/**
	 * Main activity from startApp; the action-list and accounts-menu helpers all start from it.
	 */
	private MobileIdentityActivity main;

	@Before
	public void start() throws Exception {
		server = new SPIServerStandIn(0);
		// The host field is static, so it must be set in each test before the app makes a request;
		// otherwise it keeps the URL an earlier test left there.
		SPIServerRequest.vServerHostName = server.getUrl();
		main = startApp();
	}

	@After
	public void stopServer() {
		server.close();
	}

	/** Adds an account by QR and opens its details. */
	private SPIAccountDetailsActivity addAccount() {
		// addByQr scans the account issueAccount returns and sets PIN; laterButton on the result
		// screen then leads to the details screen.
		SPIAddAccountResultActivity result = SPIAddAccountTest.addByQr(main, server.issueAccount(), PIN);
		click(result, R.id.laterButton);
		return next(result, SPIAccountDetailsActivity.class);
	}

	/** Details → new certificate, with name, e-mail and PIN. */
	private PKINewCertificateActivity newCertificate(SPIAccountDetailsActivity details, String pin) {
		// Certificate requests use this name unless a test passes its own; the e-mail is fixed in
		// the overload below.
		return newCertificate(details, "Ann Example", pin);
	}

	/**
	 * Clicking request asks for the PIN and enterPin answers it; the screen that follows, the
	 * details screen or an SPI error screen, is left for the caller to take with next.
	 */
	private PKINewCertificateActivity newCertificate(SPIAccountDetailsActivity details, String name, String pin) {
		click(details, R.id.newCertificateButton);
		PKINewCertificateActivity request = next(details, PKINewCertificateActivity.class);
		type(request, R.id.nameField, name);
		type(request, R.id.emailField, "ann@example.org");
		click(request, R.id.requestButton);
		enterPin(pin);
		return request;
	}

	/** Details → send request: the request file the share intent carries. */
	private static File sentRequest(SPIAccountDetailsActivity details) {
		click(details, R.id.sendCertRequestButton);
		// The started intent wraps the send intent in EXTRA_INTENT, as a chooser intent does; the
		// first EXTRA_STREAM Uri of that send intent is the request file.
		Intent send = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		// Only a file Uri can be turned into a File by its path, so any other scheme fails here
		// first.
		assertEquals("file", stream.getScheme());
		return new File(stream.getPath());
	}

	private static PKCS10CertificationRequest read(File request) throws Exception {
		// PEMReader parses the PEM text and the cast fails if the file holds anything but a
		// PKCS#10 request; try-with-resources closes the reader.
		try (PEMReader pem = new PEMReader(new FileReader(request))) {
			return (PKCS10CertificationRequest) pem.readObject();
		}
	}

	/** Details → add certificate: the file picked, then the PIN. */
	private PKIImportCertificateActivity addCertificate(SPIAccountDetailsActivity details, X509Certificate cert) throws Exception {
		click(details, R.id.addCertButton);
		PKIImportCertificateActivity add = next(details, PKIImportCertificateActivity.class);
		click(add, R.id.dataSelectButton);
		// The certificate is written DER-encoded to issued.cer, which pickFile hands to the screen
		// as the file chosen.
		pickFile(add, TestSupport.file("issued.cer", cert.getEncoded()));
		click(add, R.id.continueButton);
		// Storing the certificate takes the account PIN; the caller then checks the toast, the
		// finishing screen or the error screen.
		enterPin(PIN);
		return add;
	}

	/** Picks the first account the PKI-filtered accounts list offers. */
	private static void chooseAccount(Activity from) {
		click(from, R.id.certSelectButton);
		MobileIdentityAccountListActivity list = next(from, MobileIdentityAccountListActivity.class);
		((ListView) list.findViewById(R.id.accountList)).performItemClick(null, 0, 0);
		// The list's result code and intent are passed back to the signing screen with answer,
		// since the test must deliver activity results by hand.
		answer(from, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** Main screen → sign a file, with the account and PIN: whether its signature verifies. */
	private boolean signFileVerifies(X509Certificate cert) throws Exception {
		// data.txt holds fixed bytes; the app's signature is expected beside it as data.txt.sig.
		File data = TestSupport.file("data.txt", "signed by the SPI account".getBytes());
		((ListView) main.findViewById(R.id.actionList)).performItemClick(null, 5, 0);
		PKISignActivity sign = next(main, PKISignActivity.class);
		click(sign, R.id.dataSelectButton);
		pickFile(sign, data);
		chooseAccount(sign);
		click(sign, R.id.continueButton);
		enterPin(PIN);
		// The check uses SHA512withRSA with the certificate's public key over the file's bytes, so
		// it passes only if the app signed with that algorithm and the key the certificate holds.
		Signature verifier = Signature.getInstance("SHA512withRSA");
		verifier.initVerify(cert);
		verifier.update(Files.readAllBytes(data.toPath()));
		return verifier.verify(Files.readAllBytes(new File(data + ".sig").toPath()));
	}

	/** Main screen → sign a PDF, with the account and PIN: the signed PDF's signature. */
	private PdfPKCS7 signPdf() throws Exception {
		// An iText Document written to memory gives a one-paragraph PDF; closing it completes the
		// bytes before they are copied to doc.pdf.
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		Document doc = new Document();
		PdfWriter.getInstance(doc, pdf);
		doc.open();
		doc.add(new Paragraph("a PDF to sign"));
		doc.close();
		File file = TestSupport.file("doc.pdf", pdf.toByteArray());
		((ListView) main.findViewById(R.id.actionList)).performItemClick(null, 0, 0);
		PKISignPdfActivity sign = next(main, PKISignPdfActivity.class);
		click(sign, R.id.dataSelectButton);
		pickFile(sign, file);
		chooseAccount(sign);
		click(sign, R.id.continueButton);
		enterPin(PIN);
		PKISignPdfResultActivity result = next(sign, PKISignPdfResultActivity.class);
		// The result screen's sigFile text is read as the signed PDF's path; verifySignature on
		// its first signature name gives the PKCS#7 data for the caller to check.
		AcroFields fields = new PdfReader(text(result, R.id.sigFile)).getAcroFields();
		return fields.verifySignature((String) fields.getSignatureNames().get(0));
	}

	/**
	 * Opens the accounts list from the main menu and returns the first account's subtitle, where
	 * the pending-request note shows or not.
	 */
	private String listSub() {
		shadowOf(main).clickMenuItem(R.id.menu_accounts);
		ListView accounts = (ListView) next(main, MobileIdentityAccountListActivity.class).findViewById(R.id.accountList);
		return ((MobileIdentityAccount) accounts.getItemAtPosition(0)).getListSub();
	}

	@Test
	public void verifiesThePinAndShowsTheServersRefusals() throws Exception {
		SPIAccountDetailsActivity details = addAccount();
		// verify returns the latest toast, so the right PIN and a wrong one each end with their
		// own message.
		assertEquals(main.getString(R.string.account_and_pin_valid), verify(details, PIN));
		assertEquals(main.getString(R.string.account_and_pin_invalid), verify(details, "000000"));

		// A wrong PIN on the certificate request is refused: the error screen shows code suffix
		// 709 and the err_spi_response_validate_otp string.
		PKINewCertificateActivity request = newCertificate(details, "000000");
		SPIErrorActivity error = next(request, SPIErrorActivity.class);
		assertEquals("spi.request.response.709", text(error, R.id.errorCode));
		assertEquals(main.getString(R.string.err_spi_response_validate_otp), text(error, R.id.errorMessage));

		// a server that doesn't know the account answers plain: 100000 + 701
		server.close();
		// The account was added to the old server, so retrying on the same request screen against
		// this fresh server expects the 701 refusal.
		server = new SPIServerStandIn(0);
		SPIServerRequest.vServerHostName = server.getUrl();
		click(request, R.id.requestButton);
		enterPin(PIN);
		error = next(request, SPIErrorActivity.class);
		assertEquals("spi.request.response.701", text(error, R.id.errorCode));
		assertEquals(main.getString(R.string.err_spi_response_validate_invalid_user), text(error, R.id.errorMessage));
	}

	@Test
	public void recoversAndDeletesTheAccount() throws Exception {
		SPIAccountDetailsActivity details = addAccount();
		// The user and key ids are read from the details screen so the server can reissue that
		// same account.
		int user = Integer.parseInt(text(details, R.id.myUseridText)), key = Integer.parseInt(text(details, R.id.myKeyidText));
		click(details, R.id.recoverButton);
		// The recover intent is peeked before next takes it, since receiveResult needs that
		// request intent to match the result to its request.
		Intent recover = shadowOf(details).peekNextStartedActivityForResult().intent;
		SPIAddAccountActivity add = next(details, SPIAddAccountActivity.class);
		// The reissued QR names the same account, and the new PIN 975310 takes the place of PIN.
		SPIAddAccountTest.scan(add, server.reissueAccount(user, key, 0));
		SPIAddAccountTest.newPin(add, "975310");
		SPIAddAccountResultActivity result = next(add, SPIAddAccountResultActivity.class);
		// Handing the add screen's result back makes the old details screen finish; a fresh
		// details screen is then reached from the result screen.
		shadowOf(details).receiveResult(recover, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertTrue(details.isFinishing());
		click(result, R.id.laterButton);
		details = next(result, SPIAccountDetailsActivity.class);
		// The recovered account now takes the new PIN.
		assertEquals(main.getString(R.string.account_and_pin_valid), verify(details, "975310"));

		click(details, R.id.deleteButton);
		// The positive button confirms the delete, and settle runs before the finishing and list
		// checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(details.isFinishing());
		shadowOf(main).clickMenuItem(R.id.menu_accounts);
		// The account is gone from the stored accounts list, not just from the closed details
		// screen.
		assertEquals(0, ((ListView) next(main, MobileIdentityAccountListActivity.class).findViewById(R.id.accountList)).getCount());
	}

	@Test
	public void makesANewKeyAndCertificateRequest() throws Exception {
		PKINewCertificateActivity request = newCertificate(addAccount(), PIN);
		// The toast confirms key generation, and next then expects the details screen rather than
		// an error screen.
		assertEquals(main.getString(R.string.generation_complete), ShadowToast.getTextOfLatestToast());
		SPIAccountDetailsActivity details = next(request, SPIAccountDetailsActivity.class);
		// With a request made, the request row and the add-certificate button show and the alias
		// is the name typed.
		assertEquals(View.VISIBLE, details.findViewById(R.id.requestRow).getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.addCertButton).getVisibility());
		assertEquals("Ann Example", text(details, R.id.aliasText));

		File sent = sentRequest(details);
		// The raw file must be PEM text with the PKCS#10 header before it is parsed.
		assertTrue(new String(Files.readAllBytes(sent.toPath())).startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
		PKCS10CertificationRequest csr = read(sent);
		// verify with the SC provider checks the request's own signature against the key it
		// carries.
		assertTrue(csr.verify("SC"));
		assertEquals("CN=Ann Example", csr.getCertificationRequestInfo().getSubject().toString());
		// The key must be RSA with a 2048-bit modulus.
		assertEquals(2048, ((java.security.interfaces.RSAPublicKey) csr.getPublicKey("SC")).getModulus().bitLength());
		// The first attribute must be the PKCS#9 extension request; its first value holds the
		// extensions, and the first entry of the subject alternative name is taken from them.
		Attribute extensionRequest = Attribute.getInstance(csr.getCertificationRequestInfo().getAttributes().getObjectAt(0));
		assertEquals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionRequest.getAttrType());
		GeneralName email = GeneralNames.getInstance(Extensions.getInstance(extensionRequest.getAttrValues().getObjectAt(0))
				.getExtension(Extension.subjectAlternativeName).getParsedValue()).getNames()[0];
		// That entry must be an rfc822Name holding the e-mail typed, while the subject checked
		// above holds only the CN.
		assertEquals(GeneralName.rfc822Name, email.getTagNo());
		assertEquals("ann@example.org", email.getName().toString());
		// Until a certificate is stored, the account's subtitle shows the pending-request string.
		assertTrue(listSub().contains(main.getString(R.string.certificate_request_pending)));
	}

	@Test
	public void aNameWithACommaStaysOneCommonName() throws Exception {
		SPIAccountDetailsActivity details = next(newCertificate(addAccount(), "Example, Ann", PIN), SPIAccountDetailsActivity.class);
		X500Name subject = X500Name.getInstance(read(sentRequest(details)).getCertificationRequestInfo().getSubject());
		// Read back as an X500Name, the subject must be one RDN whose CN is the whole name, so the
		// comma was not taken as a separator.
		assertEquals(1, subject.getRDNs().length);
		assertEquals("Example, Ann", subject.getRDNs(BCStyle.CN)[0].getFirst().getValue().toString());
	}

	@Test
	public void storesTheIssuedCertificateAndSignsAFileAndAPdf() throws Exception {
		SPIAccountDetailsActivity details = next(newCertificate(addAccount(), PIN), SPIAccountDetailsActivity.class);
		// A certificate is made for the public key from the sent request and signed by a new CA
		// key pair; the subject KeyPair has no private half since only the public key is
		// certified.
		X509Certificate cert = TestSupport.certificate("Ann Example", "ann@example.org",
				new KeyPair(read(sentRequest(details)).getPublicKey("SC"), null), "Test CA", TestSupport.keyPair());
		PKIImportCertificateActivity add = addCertificate(details, cert);
		assertEquals(main.getString(R.string.certificate_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		// Storing the certificate clears the pending note from the account's subtitle.
		assertFalse(listSub().contains(main.getString(R.string.certificate_request_pending)));

		// The same certificate must verify the file signature and the PDF signature, and the PDF
		// must carry it as signing certificate.
		assertTrue(signFileVerifies(cert));
		PdfPKCS7 pdfSignature = signPdf();
		assertTrue(pdfSignature.verify());
		assertEquals(cert, pdfSignature.getSigningCertificate());
	}

	@Test
	public void theDetailsScreenOffersTheButtonsOfTheAccountsNewStateOnReturn() throws Exception {
		SPIAccountDetailsActivity details = addAccount();
		newCertificate(details, PIN);
		// returnTo brings back the original details screen, which must now show the buttons for
		// the account's new state.
		returnTo(details);
		assertEquals(View.VISIBLE, details.findViewById(R.id.addCertButton).getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.sendCertRequestButton).getVisibility());
		// With a request pending, new-certificate is hidden while add-certificate and send-request
		// show.
		assertEquals(View.GONE, details.findViewById(R.id.newCertificateButton).getVisibility());
		addCertificate(details, TestSupport.certificate("Ann Example", null,
				new KeyPair(read(sentRequest(details)).getPublicKey("SC"), null), "Test CA", TestSupport.keyPair()));
		returnTo(details);
		// Once a certificate is stored, send-certificate shows and add-certificate is hidden.
		assertEquals(View.VISIBLE, details.findViewById(R.id.sendCertButton).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.addCertButton).getVisibility());
	}

	@Test
	public void refusesACertificateForAnotherKey() throws Exception {
		SPIAccountDetailsActivity details = next(newCertificate(addAccount(), PIN), SPIAccountDetailsActivity.class);
		KeyPair other = TestSupport.keyPair();
		// The certificate's key pair both signs it and is certified, and differs from the
		// request's key.
		PKIImportCertificateActivity add = addCertificate(details, TestSupport.certificate("Ann Example", null, other, "Test CA", other));
		PKIErrorActivity error = next(add, PKIErrorActivity.class);
		// The refusal shows pki.7100, and the request stays pending since nothing was stored.
		assertEquals("pki.7100", text(error, R.id.errorCode));
		assertTrue(listSub().contains(main.getString(R.string.certificate_request_pending)));
	}

	@Test
	public void importsAKeyAndCertificateFromAP12AndSignsAFile() throws Exception {
		SPIAccountDetailsActivity details = addAccount();
		KeyPair key = TestSupport.keyPair();
		X509Certificate cert = TestSupport.certificate("Bob Example", "bob@example.org", key);
		click(details, R.id.importButton);
		PKIImportActivity imp = next(details, PKIImportActivity.class);
		click(imp, R.id.dataSelectButton);
		// The alias given here is the one the details screen shows after import, and the password
		// is the one answered next.
		pickFile(imp, TestSupport.p12("bob key", "p12 password", key, cert));
		// The import screen's password prompt is answered directly with RESULT_OK and a pin extra
		// holding the p12 password.
		answer(imp, Activity.RESULT_OK, new Intent().putExtra("pin", "p12 password"));
		click(imp, R.id.continueButton);
		// The account PIN is then entered to store the imported key.
		enterPin(PIN);
		assertEquals(main.getString(R.string.import_complete), ShadowToast.getTextOfLatestToast());
		assertEquals("bob key", text(next(imp, SPIAccountDetailsActivity.class), R.id.aliasText));
		// The file signature must verify with the p12's certificate, so signing uses the imported
		// key.
		assertTrue(signFileVerifies(cert));
	}
}
