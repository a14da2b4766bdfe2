package nerd.mobileidentity.helpers;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import nerd.mobileidentity.email.EmailAccount;

/**
 * An SMTP session for one sending account: the account's host and port, logged in with its user
 * and password, over SSL when the account says so. The message itself, with its receiver, subject
 * and body, is built by the caller on getSession() and handed back to send.
 */
public class Mail {
	private EmailAccount vFrom = null;
	private Session cSession = null;

	public Mail(EmailAccount from, String to, String subject, String body) {
		this.vFrom = from;

		Properties props = new Properties();
		props.put("mail.smtp.host", vFrom.vHost);
		props.put("mail.smtp.port", String.valueOf(vFrom.vPort));
		props.put("mail.smtp.auth", "true");
		if (vFrom.vSSL) {
			props.put("mail.smtp.ssl.enable", "true");
			// Left unset, this mail library offers only TLSv1, which current Java runtimes refuse.
			props.put("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.3");
		}

		cSession = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(vFrom.vUser, vFrom.vPass);
			}
		});
	}

	public Session getSession() {
		return cSession;
	}

	/**
	 * Sends to the recipients named in the message itself.
	 */
	public void send(MimeMessage message) throws MessagingException {
		Transport.send(message);
	}
}
