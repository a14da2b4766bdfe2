/*
 * Callback that receives the finished MIME message after successful creation.
 */
package nerd.mobileidentity.pki;

import javax.mail.internet.MimeMessage;

public interface PKISMIMECreateHandler
{
	public void smimeCreationComplete(MimeMessage mime);
}
