/*
 * Parses an S/MIME mail held in a shared stream. It decrypts the mail for a local account where it
 * can, checks any signature against stored certificates, and hands the body and three flags to the
 * handler. beforeEverything reads the recipient list and sets vAccount to a local account whose
 * certificate serial matches a recipient. parseSMIME later decrypts only for that account, so
 * without such a match an enveloped mail is not decrypted. Both methods reopen the data from
 * offset 0 several times, because each parser consumes the stream it is given.
 */
package nerd.mobileidentity.pki;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.SharedInputStream;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.certificates.LocalCertificate;

import org.spongycastle.cms.CMSEnvelopedDataParser;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignerDigestMismatchException;
import org.spongycastle.cms.KeyTransRecipientId;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.RecipientInformationStore;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.mail.smime.SMIMEEnvelopedParser;
import org.spongycastle.mail.smime.SMIMEException;
import org.spongycastle.mail.smime.SMIMESignedParser;
import org.spongycastle.mail.smime.SMIMEUtil;

public class PKISMIMEParse
		extends PKIOperation {

	private PKISMIMEParseHandler		cHandler				= null;
	private SharedInputStream			vData					= null;
	/**
	 * These flags start false and change only when parseSMIME reaches the matching step:
	 * decryption succeeded, signer info was found, or a signer verified.
	 */
	private Boolean						vDataIsSigned			= false;
	private Boolean						vDataIsEncrypted		= false;
	private Boolean						vDataSignatureVerified	= false;
	/**
	 * This is set only at the end of parseSMIME, so an early error return leaves it null, and it
	 * is also null when nothing was decrypted.
	 */
	private MimeBodyPart				vDataBody				= null;


	public PKISMIMEParse(PKISMIMEParseHandler pHandler, SharedInputStream data) {
		// The handler must also be an Activity, because it is cast here and later cast to Context
		// for the account lookup.
		super((Activity) pHandler);
		cHandler = pHandler;
		vData = data;
		PKI_STEPS = 4;
	}


	/**
	 * Chooses the decryption account before parsing. The recipient list comes from the MIME
	 * envelope parser or, if that fails, from treating the raw bytes as bare CMS enveloped data.
	 * On any failure, or when no serial matches, the method returns and leaves vAccount unchanged.
	 */
	@Override
	protected void beforeEverything() {
		Properties props = System.getProperties();
		Session session = Session.getDefaultInstance(props, null);

		SharedInputStream data = vData;
		// An end offset of -1 makes the stream run to the end of the data, so the whole mail is
		// read.
		InputStream stream = data.newStream(0, -1);

		if (stream != null) {
			MimeMessage msg = null;
			try {
				msg = new MimeMessage(session, stream);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
			SMIMEEnvelopedParser ep = null;
			if (msg != null) {
				try {
					ep = new SMIMEEnvelopedParser(msg);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (MessagingException e) {
					e.printStackTrace();
				} catch (CMSException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					// not enveloped, e.g. an opaque signed mail
					e.printStackTrace();
				}
			}

			RecipientInformationStore recInfoStore = null;
			if (ep != null) {
				recInfoStore = ep.getRecipientInfos();
			} else {
				// fresh stream, the first one was consumed by the message parser
				stream = data.newStream(0, -1);
				CMSEnvelopedDataParser cedp;
				try {
					cedp = new CMSEnvelopedDataParser(stream);
				} catch (Exception e) {
					// The data is not enveloped in either form, so there is nothing to decrypt and
					// no account is chosen.
					return;
				}
				if (cedp != null) {
					recInfoStore = cedp.getRecipientInfos();
				}
			}

			if (recInfoStore != null) {
				Iterator<RecipientInformation> it = recInfoStore.getRecipients().iterator();
				RecipientInformation recipient = null;
				BigInteger recipient_serial;
				MobileIdentityAccount account = null;
				ArrayList<MobileIdentityAccount> dataList = MobileIdentityAccount.getAllAccounts((Context) cHandler, true);
				while (it.hasNext()) {
					recipient = it.next();
					// This cast expects key-transport recipients, which are identified by issuer
					// and serial number.
					recipient_serial = ((KeyTransRecipientId) recipient.getRID()).getSerialNumber();
					Iterator<MobileIdentityAccount> itaccounts = dataList.iterator();
					// On a mismatch, account is reset to null, so it stays non-null only on a
					// match, and that also ends the inner loop. Recipients are tried in store
					// order. For example, with recipients of serial 5 and then 9 and accounts of
					// serial 9 and 5, the account with serial 5 is chosen.
					while (itaccounts.hasNext() && (account == null)) {
						account = itaccounts.next();
						if (!account.getCertificateSerial().equals(recipient_serial))
							account = null;
					}
					if (account != null) {
						vAccount = account;
						return;
					}
				}
				return;
			}
			return;
		}
		return;
	}


	@Override
	protected void pkiInit() {
		// nothing to do here
	}


	@Override
	protected Integer pkiPerform() {
		return parseSMIME();
	}


	@Override
	protected void pkiComplete() {
		cHandler.smimeParsingComplete(vDataBody, vDataIsEncrypted, vDataIsSigned, vDataSignatureVerified);
	}


	/**
	 * Returns 0 when processing finishes, 1701 when decryption throws, 1702 when signer checking
	 * throws for another reason than changed content, and 8002 when no stream is available. A
	 * return of 0 says nothing about validity; the flags carry that.
	 */
	public Integer parseSMIME() {
		publishProgress(new String[] { cContext.getString(R.string.warming_up), cContext.getString(R.string.processing_smime_mail) });
		Properties props = System.getProperties();
		Session session = Session.getDefaultInstance(props, null);

		Integer returnvalue = 0;

		SharedInputStream data = vData;
		// This repeats the envelope detection from beforeEverything, because that method keeps
		// only the chosen account and not the parsers.
		InputStream stream = data.newStream(0, -1);

		MimeBodyPart body = null;

		if (stream != null) {

			// ////////////////////////////////////////////////
			// Process the S/MIME message
			// ////////////////////////////////////////////////

			publishProgress(new String[] { cContext.getString(R.string.processing_mail) });

			MimeMessage msg = null;
			try {
				msg = new MimeMessage(session, stream);
			} catch (MessagingException e1) {
				e1.printStackTrace();
			}
			SMIMEEnvelopedParser ep = null;
			if (msg != null) {
				try {
					ep = new SMIMEEnvelopedParser(msg);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (MessagingException e) {
					e.printStackTrace();
				} catch (CMSException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					// not enveloped, e.g. an opaque signed mail
					e.printStackTrace();
				}
			}

			RecipientInformationStore recInfoStore = null;
			if (ep != null) {
				recInfoStore = ep.getRecipientInfos();
			} else {
				// fresh stream, the first one was consumed by the message parser
				stream = data.newStream(0, -1);
				CMSEnvelopedDataParser cedp = null;
				try {
					cedp = new CMSEnvelopedDataParser(stream);
				} catch (Exception e) {
					// not CMS enveloped data
				}
				if (cedp != null) {
					recInfoStore = cedp.getRecipientInfos();
				}
			}

			if (recInfoStore != null) {
				Iterator<RecipientInformation> it = recInfoStore.getRecipients().iterator();
				RecipientInformation recipient = null;
				BigInteger recipient_serial;

				publishProgress(new String[] { cContext.getString(R.string.decrypting_data) });
				while (it.hasNext()) {
					recipient = it.next();
					recipient_serial = ((KeyTransRecipientId) recipient.getRID()).getSerialNumber();
					// Only the recipient entry for the chosen account is decrypted. If vAccount is
					// null or no serial matches, body stays null and the signature step below
					// works on the outer message.
					if (vAccount != null && recipient_serial.equals(vAccount.getCertificateSerial())) {
						try {
							// The "SC" provider performs the key unwrap, and the decrypted bytes
							// are parsed into a MIME part.
							body = SMIMEUtil.toMimeBodyPart(recipient.getContentStream(vAccount.getPrivateKey(), "SC"));
							vDataIsEncrypted = true;
						} catch (Exception e) {
							e.printStackTrace();
							return PKIErrors.SMIME_PARSE_DECRYPTION_FAILED;
						}
						break;
					}
				}
			} else {
				publishProgress(new String[] { cContext.getString(R.string.not_encrypted) });
			}

			SMIMESignedParser sp = null;

			try {

				// The signature is looked for in the decrypted body when there is one, otherwise
				// in the outer message. A multipart/signed part is parsed as detached content with
				// base64 transfer encoding, and anything else as encapsulated signed data.
				if (body != null) {

					if (body.isMimeType("multipart/signed")) {

						// writes the body into a buffer that is not used further

						ByteArrayOutputStream bOut = new ByteArrayOutputStream();

						body.writeTo(bOut);

						sp = new SMIMESignedParser((MimeMultipart) body.getContent(), "base64");
					} else {
						ByteArrayOutputStream bOut = new ByteArrayOutputStream();

						body.writeTo(bOut);
						sp = new SMIMESignedParser(body);
					}
				} else {
					// If the message failed to parse, msg is null here; the resulting
					// NullPointerException is caught below and leads to the file fallback.
					if (msg.isMimeType("multipart/signed")) {
						sp = new SMIMESignedParser((MimeMultipart) msg.getContent(), "base64");
					} else {
						sp = new SMIMESignedParser(msg);
					}
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			} catch (CMSException e) {
				e.printStackTrace();
			} catch (SMIMEException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				// not signed data, e.g. an envelope that was not decrypted
				e.printStackTrace();
			}
			if (sp == null) {
				// fallback: copy the raw data to a temporary file and parse it
				// as a signed multipart
				stream = data.newStream(0, -1);
				// writing onto sdcard
				try (OutputStream out = new FileOutputStream(new File("/sdcard/data/nerd.mobileidentity/temp.file"))) {
					byte buf[] = new byte[4096];
					int len;
					while ((len = stream.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
					// flushing and closing
					out.flush();
					out.close();
					// The copied file is read back as a DataSource, so parsing succeeds only if
					// the raw data is itself a multipart with a boundary.
					DataSource source = new FileDataSource("/sdcard/data/nerd.mobileidentity/temp.file");
					MimeMultipart mpfull = new MimeMultipart(source);

					sp = new SMIMESignedParser(mpfull, "base64");
				} catch (Exception f) {
					f.printStackTrace();
				}
			}

			SignerInformationStore signers = null;

			if (sp != null) {
				publishProgress(new String[] { cContext.getString(R.string.verifying_data) });
				try {
					// Certificates carried in the mail are read but not kept, because signers are
					// checked against locally stored certificates below.
					sp.getCertificatesAndCRLs("Collection", "SC");
					signers = sp.getSignerInfos();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (signers != null) {
				// vDataIsSigned means signer info exists. vDataSignatureVerified turns true if any
				// signer verifies against a stored certificate with the same serial. A digest
				// mismatch ends the loop silently and keeps whatever earlier signers set, while
				// any other error returns an error code.
				try {
					vDataSignatureVerified = false;
					vDataIsSigned = true;
					Iterator<SignerInformation> itsigners = signers.getSigners().iterator();
					while (itsigners.hasNext()) {
						SignerInformation si = itsigners.next();
						// get certificate from database
						LocalCertificate cert = new LocalCertificate(cContext, "SELECT * FROM {mytable} WHERE certserial = '" + si.getSID().getSerialNumber() + "'");
						// When no stored certificate has this serial, the signer is skipped: it
						// neither passes nor fails.
						if (cert.hasLoaded()) {
							if (si.verify(cert.getCertificate().getPublicKey(), "SC")) {
								vDataSignatureVerified = true;
							}
						}
					}
				} catch (CMSSignerDigestMismatchException e) {
					// Changed content: the signature does not verify.
				} catch (Exception e) {
					e.printStackTrace();
					return PKIErrors.SMIME_PARSE_SIGNATURE_ERROR;
				}
			} else {
				publishProgress(new String[] { cContext.getString(R.string.not_signed) });
			}

			// This is reached only without an early error return, so the handler sees a body only
			// after both steps have run.
			vDataBody = body;
			publishProgress(new String[] { cContext.getString(R.string.done) });

		} else {
			returnvalue = 8002;
		}
		return returnvalue;
	}

}
