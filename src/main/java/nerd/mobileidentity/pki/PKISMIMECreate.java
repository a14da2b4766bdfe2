/*
 * Builds an email from text and optional file attachments, optionally signs it with S/MIME,
 * optionally encrypts it and optionally sends it. All of this runs in createSMIME on the
 * background thread. With an account, the message is signed using the account's private key and
 * certificate. With a recipient certificate, the signed or plain message is then enveloped with
 * AES-256-CBC, for the recipient and also for the account holder when one is present. When sending
 * is asked for, Mail sends the result. The final message is kept in vSmtpMessage, and pkiComplete
 * hands it to the handler. PKI_STEPS counts exactly the progress messages that will be published.
 */
package nerd.mobileidentity.pki;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.certificates.LocalCertificate;
import nerd.mobileidentity.email.EmailAccount;
import nerd.mobileidentity.helpers.Mail;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.spongycastle.asn1.smime.SMIMECapability;
import org.spongycastle.asn1.smime.SMIMECapabilityVector;
import org.spongycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.spongycastle.asn1.x509.X509Name;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.spongycastle.mail.smime.SMIMEException;
import org.spongycastle.mail.smime.SMIMESignedGenerator;
import org.spongycastle.util.Strings;

public class PKISMIMECreate
extends PKIOperation 
{
	private PKISMIMECreateHandler cHandler = null;
	private LocalCertificate vRcpt = null;
	private String vMessage = "";
	private String vSubject = "";
	private String[] vFilenames = null;
	private EmailAccount vEmailFrom = null;
	private String vEmailTo = "";
	private Boolean vSendMail = false;
	/**
	 * Set near the end of createSMIME and read only by pkiComplete, so the handler gets it only
	 * when status is 0.
	 */
	private MimeMessage vSmtpMessage = null;
	
	public PKISMIMECreate(
			PKISMIMECreateHandler context, 
			MobileIdentityAccount account, 
			LocalCertificate rcpt, 
			EmailAccount fromemail, 
			String toemail,
			String subject,
			String message,
			String[] filenames,
			Boolean sendmail)
	{
		// the handler is expected to be an Activity
		super((Activity)context,account);
		cHandler=context;
		vEmailFrom=fromemail;
		vEmailTo=toemail;
		vMessage=message;
		vSubject=subject;
		vFilenames=filenames;
		vRcpt=rcpt;
		vSendMail=sendmail;
		// Three messages are always published (warming up, creating mail, done), plus one each for
		// signing, encrypting and sending. For example, with an account and a recipient but no
		// sending, 3 + 1 + 1 = 5.
		PKI_STEPS = 3;
		if(vAccount!=null)
			PKI_STEPS++;
		if(vRcpt!=null)
			PKI_STEPS++;
		if(Boolean.TRUE.equals(vSendMail))
			PKI_STEPS++;
	}
	
	@Override
	protected void pkiInit()
	{
		
	}
	
	@Override
	protected Integer pkiPerform()
	{
		return createSMIME();
	}

	@Override
	protected void pkiComplete()
	{
		cHandler.smimeCreationComplete(vSmtpMessage);
	}

	public Integer createSMIME()
	{
		publishProgress(cContext.getString(R.string.warming_up),
				cContext.getString(R.string.creating_smime_mail));
		// The multipart's first part is the text body, and each attachment follows it in array
		// order.
		MimeMultipart bodyContainer = new MimeMultipart();
		MimeBodyPart bodyMessage = new MimeBodyPart();

		Integer status;
		try
		{
			publishProgress(cContext.getString(R.string.creating_mail));
			// Mail provides both the Session used to build the messages and the send at the end.
			Mail mail = new Mail(vEmailFrom, vEmailTo, vSubject, vMessage);

			Security.addProvider(new BouncyCastleProvider());

			bodyMessage.setText(this.vMessage, "utf8");
			bodyContainer.addBodyPart(bodyMessage);

			MimeBodyPart bodyPart = null;
			if(vFilenames!=null)
			{
				for(int i = 0; i < vFilenames.length;i++)
				{
					bodyPart = new MimeBodyPart();
					FileDataSource fds = new FileDataSource(vFilenames[i]);
					bodyPart.setDataHandler(new DataHandler(fds));
					// FileDataSource.getName gives the last path component, so the attachment is
					// named without its directory.
					bodyPart.setFileName(fds.getName());
					bodyContainer.addBodyPart(bodyPart);
				}
			}
			
			Session session = mail.getSession();
			
			MimeMessage body = new MimeMessage(session);
			body.setFrom(new InternetAddress(
					this.vEmailFrom.vEmail));
			body.setRecipient(Message.RecipientType.TO,
					new InternetAddress(this.vEmailTo));
			body.setSentDate(new Date());
			body.setSubject(this.vSubject);
			body.setContent(bodyContainer, bodyContainer.getContentType());
			// saveChanges finalizes the header lines, which are copied onto the signed and
			// encrypted messages below.
			body.saveChanges();
			boolean doEncrypt = false;
			MimeMessage smtpMessage = null;
			MimeMessage signedMessage;
			if(this.vAccount!=null)
			{
				publishProgress(cContext.getString(R.string.signing_data));
				// These capabilities, listed in preference order, tell the receiver which ciphers
				// the sender accepts.
				SMIMECapabilityVector capabilities = new SMIMECapabilityVector();
				capabilities.addCapability(SMIMECapability.dES_EDE3_CBC);
				capabilities.addCapability(SMIMECapability.rC2_CBC, 128);
				capabilities.addCapability(SMIMECapability.dES_CBC);

				ASN1EncodableVector attributes = new ASN1EncodableVector();
				// The encryption key preference names the account's own certificate by issuer and
				// serial number, telling the receiver which certificate to use when encrypting
				// back.
				attributes
						.add(new SMIMEEncryptionKeyPreferenceAttribute(
								new IssuerAndSerialNumber(
										new X509Name(
												((X509Certificate) this.vAccount
														.getCertificate())
														.getIssuerDN()
														.getName()),
												((X509Certificate) this.vAccount
														.getCertificate())
														.getSerialNumber())));
				attributes.add(new SMIMECapabilitiesAttribute(capabilities));

				SMIMESignedGenerator signer = new SMIMESignedGenerator("base64");
				// Whatever the key algorithm, the digest is SHA-512.
				signer.addSigner(
						this.vAccount.getPrivateKey(),
						(X509Certificate) this.vAccount.getCertificate(),
						("DSA".equals(this.vAccount.getPrivateKey() 
								.getAlgorithm()) ? SMIMESignedGenerator.DIGEST_SHA512
								: SMIMESignedGenerator.DIGEST_SHA512),
						new AttributeTable(attributes), null);
				// certs that need to be shipped along with message
				ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
				certList.add((X509Certificate)vAccount.getCertificate());
				CertStore certs = CertStore.getInstance("Collection",
						new CollectionCertStoreParameters(certList), "SC");
				signer.addCertificatesAndCRLs(certs);

				// The generator returns a multipart/signed with the body as its first part and a
				// detached signature, using the "SC" provider.
				MimeMultipart multiPart = signer.generate(body, "SC");
					
				signedMessage = new MimeMessage(session);
				// The new message takes the signed multipart as its content, so the original
				// headers are copied across, and saveChanges then sets the new content type.
				Enumeration headers = body.getAllHeaderLines();
				while (headers.hasMoreElements())
				{
					signedMessage.addHeaderLine((String) headers.nextElement());
				}
				signedMessage.setContent(multiPart);
				signedMessage.saveChanges();
			}
			else
			{
				// Without an account the message is not signed, and the plain body goes on
				// unchanged.
				signedMessage = body;
			}
			if(this.vRcpt!=null)
			{
				publishProgress(cContext.getString(R.string.encrypting_data));
				SMIMEEnvelopedGenerator encrypter = new SMIMEEnvelopedGenerator();
				if(this.vAccount!=null)
				{
					// Including the sender's certificate lets the sender decrypt their own copy as
					// well.
					encrypter.addKeyTransRecipient((X509Certificate) this.vAccount
							.getCertificate());
				}
				encrypter.addKeyTransRecipient(this.vRcpt.getCertificate());
				// Encryption wraps the already signed message, so signing always comes before
				// encryption.
				MimeBodyPart encryptedPart = encrypter.generate(signedMessage,
						SMIMEEnvelopedGenerator.AES256_CBC, 256, "SC");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				encryptedPart.writeTo(out);
				
				// The encrypted part is written out and read back as a whole message, so its
				// content headers become the message's top-level headers.
				smtpMessage = new MimeMessage(session,new ByteArrayInputStream(
						out.toByteArray()));
				smtpMessage.saveChanges();
				Enumeration headers = body.getAllHeaderLines();
				while (headers.hasMoreElements())
				{
					String headerLine = (String) headers.nextElement();
					// content headers come from the encrypted part, not the original body
					if (!Strings.toLowerCase(headerLine).startsWith("content-"))
					{
						smtpMessage.addHeaderLine(headerLine);
					}
				}

			}
			else if(!doEncrypt)
			{
				// With no recipient certificate, the signed or plain message is used unencrypted.
				smtpMessage = signedMessage;
			}
			this.vSmtpMessage=smtpMessage;
			if(vSendMail)
			{
				publishProgress(cContext.getString(R.string.sending_mail));
				// Sending runs on the background thread, and a send failure is caught below, so
				// pkiComplete is not called.
				mail.send(this.vSmtpMessage);
			}
			publishProgress(cContext.getString(R.string.done));
			status = 0;
		}
		catch (MessagingException e)
		{
			e.printStackTrace();
			status = PKIErrors.SMIME_CREATE_MESSAGE_ERROR;
		}
		catch (SMIMEException e)
		{
			e.printStackTrace();
			status = PKIErrors.SMIME_CREATE_SMIME_EXCEPTION;
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			status = PKIErrors.SMIME_CREATE_INVALID_ALGO;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			status = PKIErrors.SMIME_CREATE_IO_ERROR;
		}
		catch (NoSuchProviderException e)
		{
			e.printStackTrace();
			status = PKIErrors.SMIME_CREATE_INVALID_PROVIDER;
		}
		catch (InvalidAlgorithmParameterException e)
		{
			e.printStackTrace();
			status = PKIErrors.SMIME_CREATE_INVALID_ALGO_PARAM;
		}
		catch (CertStoreException e)
		{
			e.printStackTrace();
			status = PKIErrors.SMIME_CREATE_CERT_STORE_EXCEPTION;
		}
		catch (Exception e)
		{
			// This catch-all also covers runtime failures such as a failed X509Certificate cast,
			// returning SMIME_CREATE_JUST_FAILED.
			e.printStackTrace();
			status = PKIErrors.SMIME_CREATE_JUST_FAILED;
		}
		// The status is 0 or an error code, and doInBackground returns it to onPostExecute.
		return status;
	}


}
