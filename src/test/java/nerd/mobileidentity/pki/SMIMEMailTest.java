/*
 * Runs the send and read S/MIME screens against a real GreenMail server on loopback. setUp starts
 * a plain SMTP listener and an SMTPS listener on free ports with one user, and tearDown stops them
 * after each test. Sending tests add a mail account, a local keystore account and stored
 * certificates through the screens, fill the form, then decrypt and verify what GreenMail received
 * using Spongy Castle directly. Reading tests go the other way: they build mail here, send it
 * through GreenMail so it gains transport headers, save the received bytes to a file and feed that
 * file to the read screen.
 */
package nerd.mobileidentity.pki;

import static nerd.mobileidentity.TestSupport.addCertificate;
import static nerd.mobileidentity.TestSupport.addLocalAccount;
import static nerd.mobileidentity.TestSupport.certificate;
import static nerd.mobileidentity.TestSupport.choose;
import static nerd.mobileidentity.TestSupport.click;
import static nerd.mobileidentity.TestSupport.enterPin;
import static nerd.mobileidentity.TestSupport.file;
import static nerd.mobileidentity.TestSupport.keyPair;
import static nerd.mobileidentity.TestSupport.next;
import static nerd.mobileidentity.TestSupport.openAction;
import static nerd.mobileidentity.TestSupport.p12;
import static nerd.mobileidentity.TestSupport.pickFile;
import static nerd.mobileidentity.TestSupport.startApp;
import static nerd.mobileidentity.TestSupport.text;
import static nerd.mobileidentity.TestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import nerd.mobileidentity.MobileIdentityActivity;
import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccountListActivity;
import nerd.mobileidentity.certificates.LocalCertificateListActivity;
import nerd.mobileidentity.email.EmailAccountAddActivity;
import nerd.mobileidentity.email.EmailAccountListActivity;
import nerd.mobileidentity.pki.actions.PKIErrorActivity;
import nerd.mobileidentity.pki.actions.PKISMIMECreateActivity;
import nerd.mobileidentity.pki.actions.PKISMIMEParseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientId;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.mail.smime.SMIMEEnveloped;
import org.spongycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.spongycastle.mail.smime.SMIMESigned;
import org.spongycastle.mail.smime.SMIMESignedGenerator;
import org.spongycastle.mail.smime.SMIMEUtil;

/**
 * Sends S/MIME mail through GreenMail's SMTP server and reads received mail back, from the main
 * screen's "send S/MIME" and "read S/MIME" rows. Conscrypt is off so that GreenMail's SMTPS server
 * runs on the JDK's TLS.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SMIMEMailTest {
	/**
	 * ALICE is both the GreenMail user and the address of the alice mail account. Each certificate
	 * carries its owner's address, which the send screen matches against the typed To.
	 */
	private static final String ALICE = "alice@example.org", BOB = "bob@example.org";
	private static KeyPair aliceKey, bobKey;
	private static X509Certificate aliceCert, bobCert;
	/**
	 * A new server for each test, so the received-message count starts at zero every time.
	 */
	private GreenMail smtp;

	@Before
	public void setUp() throws Exception {
		// Keys, certificates and the default TLS context are made on the first setUp only; later
		// tests reuse them.
		if (aliceKey == null) {
			aliceKey = keyPair();
			bobKey = keyPair();
			aliceCert = certificate("Alice", ALICE, aliceKey);
			bobCert = certificate("Bob", BOB, bobKey);
			// The machine trusts GreenMail's SMTPS certificate.
			KeyStore greenmail = KeyStore.getInstance("PKCS12");
			// Loads GreenMail's own server keystore from its jar, so its certificate becomes a
			// trust anchor.
			greenmail.load(GreenMail.class.getResourceAsStream("/greenmail.p12"), "changeit".toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(greenmail);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(null, trust.getTrustManagers(), null);
			// Replaces the JVM-wide default context; connections made through the default socket
			// factory then accept GreenMail's SMTPS certificate.
			SSLContext.setDefault(tls);
		}
		// Port 0 lets each listener take a free port; tests read the bound port back through
		// getSmtp and getSmtps.
		ServerSetup plain = new ServerSetup(0, "127.0.0.1", "smtp"), secure = new ServerSetup(0, "127.0.0.1", "smtps");
		// Lets start wait up to 20 seconds for each listener to come up.
		plain.setServerStartupTimeout(20000);
		secure.setServerStartupTimeout(20000);
		smtp = new GreenMail(new ServerSetup[] { plain, secure });
		smtp.start();
		// The server accepts login alice with password secret only, so an account set up with
		// another password is refused.
		smtp.setUser(ALICE, "alice", "secret");
	}

	@After
	public void tearDown() {
		// Stopping frees both ports; the next setUp binds new ones.
		smtp.stop();
	}

	@Test
	public void sendsSignedAndEncryptedMailWithAttachment() throws Exception {
		MobileIdentityActivity main = startApp();
		addMailAccount(main, "alice", "secret", smtp.getSmtp().getPort(), false);
		addLocalAccount(main, aliceKey, aliceCert, "1234");
		addCertificate(main, bobCert);
		// Row 1 of the main screen is send S/MIME; row 2 is read S/MIME.
		PKISMIMECreateActivity send = openAction(main, 1, PKISMIMECreateActivity.class);
		fill(send, BOB, "Report", "Hello Bob");
		File attachment = file("report.txt", "the report".getBytes());
		click(send, R.id.dataInspectButton);
		pickFile(send, attachment);
		click(send, R.id.checkSign);
		click(send, R.id.certSelectButton);
		choose(send, MobileIdentityAccountListActivity.class, 0);
		click(send, R.id.checkEncrypt);
		click(send, R.id.rcptSelectButton);
		choose(send, LocalCertificateListActivity.class, 1); // row 0 is Alice's own, stored by the import
		// checkSave makes the screen also write the mail to a .mime file beside the attachment,
		// which is checked below.
		click(send, R.id.checkSave);
		click(send, R.id.continueButton);
		enterPin("1234");

		assertEquals(send.getString(R.string.mail_sent), ShadowToast.getTextOfLatestToast());
		MimeMessage mail = received(0);
		assertEquals("Report", mail.getSubject());
		assertEquals(ALICE, mail.getFrom()[0].toString());
		assertEquals(BOB, mail.getRecipients(Message.RecipientType.TO)[0].toString());
		// The mail is signed and then encrypted. The outer type is pkcs7-mime, the decrypted part
		// is multipart/signed, and inside it the text comes first and the attachment second.
		assertTrue(mail.isMimeType("application/pkcs7-mime"));
		MimeMultipart body = verifiedContent(decrypt(mail, bobCert, bobKey));
		assertEquals("Hello Bob", body.getBodyPart(0).getContent());
		assertEquals("report.txt", body.getBodyPart(1).getFileName());
		assertArrayEquals("the report".getBytes(), readAll(body.getBodyPart(1).getInputStream()));
		// The sender is a recipient too, so Alice can open her own copy.
		verifiedContent(decrypt(mail, aliceCert, aliceKey));

		// The result layout shows only on success; the failure tests check that it stays hidden.
		assertTrue(send.findViewById(R.id.layoutResult).isShown());
		assertEquals(attachment.getPath() + ".mime", text(send, R.id.emailPath));
		// The saved copy is the same encrypted message, so bobKey opens it as well.
		MimeMessage saved = new MimeMessage(null, new FileInputStream(text(send, R.id.emailPath)));
		assertEquals("Hello Bob", verifiedContent(decrypt(saved, bobCert, bobKey)).getBodyPart(0).getContent());
	}

	@Test
	public void signsOnlyOverSmtps() throws Exception {
		MobileIdentityActivity main = startApp();
		// The ssl flag goes with the SMTPS port; the default TLS context set in setUp lets the
		// handshake succeed.
		addMailAccount(main, "alice", "secret", smtp.getSmtps().getPort(), true);
		addLocalAccount(main, aliceKey, aliceCert, "1234");
		PKISMIMECreateActivity send = openAction(main, 1, PKISMIMECreateActivity.class);
		fill(send, "carol@example.org", "Signed", "Hello Carol");
		click(send, R.id.checkSign);
		click(send, R.id.certSelectButton);
		choose(send, MobileIdentityAccountListActivity.class, 0);
		// Sign only: no recipient certificate is stored for the To address, and signing needs
		// none.
		click(send, R.id.continueButton);
		enterPin("1234");

		MimeMessage mail = received(0);
		// Sign-only mail goes out as clear multipart/signed that can be read without a key.
		assertTrue(mail.isMimeType("multipart/signed"));
		assertEquals("Hello Carol", verifiedContent(mail).getBodyPart(0).getContent());
	}

	@Test
	public void toAddressAndPickedCertificateChooseEachOther() throws Exception {
		MobileIdentityActivity main = startApp();
		addMailAccount(main, "alice", "secret", smtp.getSmtp().getPort(), false);
		addCertificate(main, aliceCert);
		addCertificate(main, bobCert);
		// Typing an address that a stored certificate carries makes it the recipient: encrypt only.
		PKISMIMECreateActivity send = openAction(main, 1, PKISMIMECreateActivity.class);
		// No local account is added and only encrypt is ticked, so no PIN is asked; the recipient
		// comes from the certificate matching the typed address.
		fill(send, BOB, "Secret", "Hello Bob");
		assertEquals("CN=Bob", text(send, R.id.rcptSelectedText));
		click(send, R.id.checkEncrypt);
		click(send, R.id.continueButton);
		MimeMessage mail = received(0);
		assertTrue(mail.isMimeType("application/pkcs7-mime"));
		MimeBodyPart inner = decrypt(mail, bobCert, bobKey);
		// Without signing, the decrypted part is the multipart/mixed body itself.
		assertTrue(inner.isMimeType("multipart/mixed"));
		assertEquals("Hello Bob", ((MimeMultipart) inner.getContent()).getBodyPart(0).getContent());

		// Picking a certificate fills an empty To, and leaves a typed one alone.
		send = openAction(main, 1, PKISMIMECreateActivity.class);
		click(send, R.id.rcptSelectButton);
		// Row 1 is bobCert here, because aliceCert was added first.
		choose(send, LocalCertificateListActivity.class, 1);
		assertEquals(BOB, text(send, R.id.toField));
		send = openAction(main, 1, PKISMIMECreateActivity.class);
		type(send, R.id.toField, "carol@example.org");
		click(send, R.id.rcptSelectButton);
		// Picking aliceCert keeps the typed address but still sets the recipient, so after a pick
		// the two can differ.
		choose(send, LocalCertificateListActivity.class, 0);
		assertEquals("carol@example.org", text(send, R.id.toField));
		assertEquals("CN=Alice", text(send, R.id.rcptSelectedText));
	}

	@Test
	public void theRecipientFollowsTheTypedAddressPastCertificatesWithoutOne() throws Exception {
		MobileIdentityActivity main = startApp();
		addMailAccount(main, "alice", "secret", smtp.getSmtp().getPort(), false);
		// This certificate carries no address and comes first in the list, so matching must skip
		// it and go on to the later ones.
		addCertificate(main, certificate("Dave", null, bobKey)); // no subject alternative names
		addCertificate(main, aliceCert);
		addCertificate(main, bobCert);
		PKISMIMECreateActivity send = openAction(main, 1, PKISMIMECreateActivity.class);
		type(send, R.id.toField, BOB);
		assertEquals("CN=Bob", text(send, R.id.rcptSelectedText));
		type(send, R.id.toField, ALICE);
		assertEquals("CN=Alice", text(send, R.id.rcptSelectedText));
		// An address that no stored certificate carries clears the recipient.
		type(send, R.id.toField, "carol@example.org");
		assertEquals(send.getString(R.string.no_recipient_selected), text(send, R.id.rcptSelectedText));

		send = openAction(main, 1, PKISMIMECreateActivity.class);
		click(send, R.id.rcptSelectButton);
		// Picking a certificate without an address leaves To empty.
		choose(send, LocalCertificateListActivity.class, 0);
		assertEquals("CN=Dave", text(send, R.id.rcptSelectedText));
		assertEquals("", text(send, R.id.toField));
	}

	@Test
	public void checksEachFieldInOrderBeforeSending() throws Exception {
		MobileIdentityActivity main = startApp();
		addMailAccount(main, "alice", "secret", smtp.getSmtp().getPort(), false);
		PKISMIMECreateActivity send = openAction(main, 1, PKISMIMECreateActivity.class);
		// This assertAlert clicks continue itself. Each step fills one more field and sees the
		// next complaint: To, subject, message, sign or encrypt, certificate, then recipient.
		assertAlert(send, R.string.err_receiver);
		type(send, R.id.toField, "carol@example.org");
		assertAlert(send, R.string.err_subject);
		type(send, R.id.subjectField, "Hi");
		assertAlert(send, R.string.err_message);
		type(send, R.id.messageField, "Hello");
		assertAlert(send, R.string.err_sign_or_encrypt_mail);
		click(send, R.id.checkSign);
		assertAlert(send, R.string.err_select_certificate);
		click(send, R.id.checkSign);
		click(send, R.id.checkEncrypt);
		assertAlert(send, R.string.err_select_recipient);
		// None of the failed checks reach the server or start another screen.
		assertEquals(0, smtp.getReceivedMessages().length);
		assertNull(shadowOf(send).getNextStartedActivity());
	}

	@Test
	public void refusedServerEndsOnTheErrorScreen() throws Exception {
		MobileIdentityActivity main = startApp();
		// The first account is refused by the server for its wrong password; the second points at
		// a port with no listener.
		addMailAccount(main, "alice", "wrong", smtp.getSmtp().getPort(), false);
		addLocalAccount(main, aliceKey, aliceCert, "1234");
		// Binding port 0 and closing the socket yields a port that nothing listens on, so
		// connecting to it is refused.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		addMailAccount(main, "alice2", "secret", closed, false);
		for (int account = 0; account < 2; account++) {
			PKISMIMECreateActivity send = openAction(main, 1, PKISMIMECreateActivity.class);
			((Spinner) send.findViewById(R.id.fromSpinner)).setSelection(account);
			fill(send, BOB, "Report", "Hello Bob");
			click(send, R.id.checkSign);
			click(send, R.id.certSelectButton);
			choose(send, MobileIdentityAccountListActivity.class, 0);
			click(send, R.id.continueButton);
			enterPin("1234");
			PKIErrorActivity error = next(send, PKIErrorActivity.class);
			// Both kinds of failure end on the same S/MIME create error code and message.
			assertEquals("pki." + PKIErrors.SMIME_CREATE_MESSAGE_ERROR, text(error, R.id.errorCode));
			assertEquals(send.getString(R.string.err_pki_smime_create_message_error), text(error, R.id.errorMessage));
			assertFalse(send.findViewById(R.id.layoutResult).isShown());
		}
		// Neither attempt delivered anything.
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	public void readsSignedAndEncryptedMail() throws Exception {
		MobileIdentityActivity main = startApp();
		addLocalAccount(main, bobKey, bobCert, "5678");
		addCertificate(main, aliceCert);
		// Built signed inside encrypted, the same nesting the app sends.
		PKISMIMEParseActivity read = read(main, receivedFile(encrypt(sign(message("Hello Bob")))));
		enterPin("5678");
		assertTrue(read.findViewById(R.id.envelopeResults).isShown());
		assertEquals(read.getString(R.string.mail_decrypted), text(read, R.id.encryptionStatus));
		assertEquals(read.getString(R.string.valid_signature), text(read, R.id.signatureStatus));
	}

	@Test
	public void readsSignedChangedAndPlainMail() throws Exception {
		MobileIdentityActivity main = startApp();
		File signed = receivedFile(sign(message("Hello Bob")));
		// ISO-8859-1 maps each byte to one char and back, so editing the string leaves every other
		// byte of the file as it was.
		String raw = new String(Files.readAllBytes(signed.toPath()), StandardCharsets.ISO_8859_1);
		// Changing text inside the signed part keeps the MIME structure but breaks the digest.
		File changed = file("changed.eml", raw.replace("Hello Bob", "Hello Bib").getBytes(StandardCharsets.ISO_8859_1));
		File plain = receivedFile(message("Hello Bob"));
		// A signer whose certificate is not stored does not verify.
		assertRead(read(main, signed), R.string.mail_not_encrypted, R.string.invalid_signature);
		// Only after aliceCert is stored does the same file verify, although the signature already
		// carries aliceCert; the reader trusts stored certificates only.
		addCertificate(main, aliceCert);
		assertRead(read(main, signed), R.string.mail_not_encrypted, R.string.valid_signature);
		assertRead(read(main, plain), R.string.mail_not_encrypted, R.string.mail_not_signed);
		assertRead(read(main, changed), R.string.mail_not_encrypted, R.string.invalid_signature);
	}

	@Test
	public void readsMailForNobodyHereAsNotEncrypted() throws Exception {
		MobileIdentityActivity main = startApp();
		addLocalAccount(main, aliceKey, aliceCert, "1234");
		// Mail encrypted for bobCert, read with only aliceCert's account, reports not encrypted
		// and not signed instead of raising an error.
		assertRead(read(main, receivedFile(encrypt(message("Hello Bob")))), R.string.mail_not_encrypted, R.string.mail_not_signed);
	}

	@Test
	public void readsOpaqueSignedMail() throws Exception {
		MobileIdentityActivity main = startApp();
		addCertificate(main, aliceCert);
		MimeMessage mail = message("Hello Bob");
		// generateEncapsulated produces opaque signed-data in pkcs7-mime rather than
		// multipart/signed; the message takes over its content and type.
		MimeBodyPart signed = signer().generateEncapsulated(mail, "SC");
		mail.setContent(signed.getContent(), signed.getContentType());
		mail.saveChanges();
		assertRead(read(main, receivedFile(mail)), R.string.mail_not_encrypted, R.string.valid_signature);
	}

	@Test
	public void openShowsTheDecryptedMail() throws Exception {
		MobileIdentityActivity main = startApp();
		addLocalAccount(main, bobKey, bobCert, "5678");
		PKISMIMEParseActivity read = read(main, receivedFile(encrypt(message("Hello Bob"))));
		enterPin("5678");
		click(read, R.id.openButton);
		// Open starts ACTION_VIEW on a file that holds the decrypted MIME part.
		Intent view = shadowOf(read).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("Hello Bob", new MimeBodyPart(new FileInputStream(view.getData().getPath())).getContent());
	}

	@Test
	public void backReturnsStatusesAndBodyToAnOutsideCaller() throws Exception {
		MobileIdentityActivity main = startApp();
		addLocalAccount(main, bobKey, bobCert, "5678");
		addCertificate(main, aliceCert);
		File mail = receivedFile(encrypt(sign(message("Hello Bob"))));
		// Acts as an outside caller that passes the mail as dataBytes; back then finishes the
		// activity with the result.
		PKISMIMEParseActivity read = Robolectric.buildActivity(PKISMIMEParseActivity.class,
				new Intent().putExtra("dataBytes", Files.readAllBytes(mail.toPath()))).setup().get();
		enterPin("5678");
		click(read, R.id.backButton);
		assertTrue(read.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(read).getResultCode());
		Intent result = shadowOf(read).getResultIntent();
		assertTrue(result.getBooleanExtra("encrypted", false));
		assertTrue(result.getBooleanExtra("signed", false));
		assertTrue(result.getBooleanExtra("verified", false));
		MimeBodyPart body = new MimeBodyPart(new FileInputStream(result.getData().getPath()));
		// The returned file holds the decrypted but still signed part, so it is verified again
		// here.
		assertEquals("Hello Bob", verifiedContent(body).getBodyPart(0).getContent());
	}

	// --- screens -------------------------------------------------------------------------------


	/** Email accounts → new account, with host 127.0.0.1. */
	private static void addMailAccount(MobileIdentityActivity main, String user, String pass, int port, boolean ssl) {
		// Goes through the menu as a user does: the account list first, then its new-account form.
		shadowOf(main).clickMenuItem(R.id.menu_email_accounts);
		EmailAccountListActivity list = next(main, EmailAccountListActivity.class);
		shadowOf(list).clickMenuItem(R.id.menu_new_email_account);
		EmailAccountAddActivity add = next(list, EmailAccountAddActivity.class);
		type(add, R.id.nameField, user);
		// Only user alice gets ALICE, which matches the GreenMail user and the sender checks; any
		// other user gets its name at the same domain.
		type(add, R.id.emailField, user.equals("alice") ? ALICE : user + "@example.org");
		type(add, R.id.userField, user);
		type(add, R.id.passField, pass);
		type(add, R.id.hostField, "127.0.0.1");
		type(add, R.id.portField, String.valueOf(port));
		((CheckBox) add.findViewById(R.id.sslBox)).setChecked(ssl);
		click(add, R.id.continueButton);
		// A finishing form means the account was accepted.
		assertTrue(add.isFinishing());
	}




	/**
	 * Types To, subject and message, the three text fields the send screen checks first.
	 */
	private static void fill(Activity send, String to, String subject, String message) {
		type(send, R.id.toField, to);
		type(send, R.id.subjectField, subject);
		type(send, R.id.messageField, message);
	}

	/**
	 * Unlike the helper in PKIFileJobsTest, this one clicks continue before it reads the toast.
	 */
	private static void assertAlert(Activity send, int message) {
		click(send, R.id.continueButton);
		assertEquals(send.getString(message), ShadowToast.getTextOfLatestToast());
	}

	/** Read S/MIME → pick the file → continue. */
	private static PKISMIMEParseActivity read(MobileIdentityActivity main, File mail) {
		// Row 2 of the main screen is read S/MIME.
		PKISMIMEParseActivity read = openAction(main, 2, PKISMIMEParseActivity.class);
		click(read, R.id.dataInspectButton);
		pickFile(read, mail);
		click(read, R.id.continueButton);
		return read;
	}

	private static void assertRead(Activity read, int encryption, int signature) {
		assertEquals(read.getString(encryption), text(read, R.id.encryptionStatus));
		assertEquals(read.getString(signature), text(read, R.id.signatureStatus));
	}

	// --- mail ----------------------------------------------------------------------------------

	private MimeMessage received(int index) {
		// Waits up to 5 seconds for index + 1 messages, then requires exactly that many, so an
		// extra message fails the test.
		smtp.waitForIncomingEmail(5000, index + 1);
		MimeMessage[] messages = smtp.getReceivedMessages();
		assertEquals(index + 1, messages.length);
		return messages[index];
	}

	/** Sends the message through GreenMail and saves what it received to a file. */
	private File receivedFile(MimeMessage message) throws Exception {
		// Counting first lets received return the message just sent, whatever arrived before it.
		int count = smtp.getReceivedMessages().length;
		// Transport.send uses the host and port from the message's session, which is the plain
		// listener.
		Transport.send(message);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		received(count).writeTo(out);
		return file("received.eml", out.toByteArray());
	}

	private MimeMessage message(String text) throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		// The session points at the plain SMTP listener, which receivedFile relies on for
		// Transport.send.
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(ALICE));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(BOB));
		message.setSubject("Report");
		message.setText(text);
		// saveChanges sets headers such as Content-Type and Message-ID before the message is
		// wrapped or sent.
		message.saveChanges();
		return message;
	}

	private static MimeMessage sign(MimeMessage message) throws Exception {
		// generate builds a detached multipart/signed from the message's content, which then
		// replaces that content.
		message.setContent(signer().generate(message, "SC"));
		message.saveChanges();
		return message;
	}

	/** Alice signs, and her certificate goes with the signature. */
	private static SMIMESignedGenerator signer() throws Exception {
		SMIMESignedGenerator signer = new SMIMESignedGenerator();
		signer.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("SC")
				.build("SHA256withRSA", aliceKey.getPrivate(), aliceCert));
		// Carrying aliceCert in the signature does not by itself make the reader report valid, as
		// readsSignedChangedAndPlainMail shows.
		signer.addCertificates(new JcaCertStore(Collections.singletonList(aliceCert)));
		return signer;
	}

	private static MimeMessage encrypt(MimeMessage message) throws Exception {
		SMIMEEnvelopedGenerator encrypter = new SMIMEEnvelopedGenerator();
		// bobCert is the only recipient, so aliceKey cannot open this mail.
		encrypter.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(bobCert).setProvider("SC"));
		MimeBodyPart part = encrypter.generate(message,
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("SC").build());
		message.setContent(part.getContent(), part.getContentType());
		message.saveChanges();
		return message;
	}

	private static MimeBodyPart decrypt(MimeMessage mail, X509Certificate cert, KeyPair key) throws Exception {
		// Looks up the recipient matching cert; get returns null when cert is not a recipient, and
		// the next line then fails.
		RecipientInformation recipient = new SMIMEEnveloped(mail).getRecipientInfos().get(new JceKeyTransRecipientId(cert));
		return SMIMEUtil.toMimeBodyPart(recipient.getContent(new JceKeyTransEnvelopedRecipient(key.getPrivate()).setProvider("SC")));
	}

	/** Checks Alice's signature on a multipart/signed part and returns the multipart it signs. */
	private static MimeMultipart verifiedContent(javax.mail.Part part) throws Exception {
		assertTrue(part.isMimeType("multipart/signed"));
		// The cast works because the part was just checked to be multipart/signed.
		SMIMESigned signed = new SMIMESigned((MimeMultipart) part.getContent());
		SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("SC").build(aliceCert)));
		// A single signed text part is wrapped in a one-part multipart, so callers can always read
		// getBodyPart(0).
		Object content = signed.getContent().getContent();
		if (content instanceof MimeMultipart)
			return (MimeMultipart) content;
		MimeMultipart single = new MimeMultipart();
		single.addBodyPart(signed.getContent());
		return single;
	}

	private static byte[] readAll(java.io.InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads the stream to its end and collects every byte.
		in.transferTo(out);
		return out.toByteArray();
	}
}
