/*
 * Callback receiving the decrypted body, or null, and the three result flags.
 */
package nerd.mobileidentity.pki;

import javax.mail.internet.MimeBodyPart;

public interface PKISMIMEParseHandler {
	public void smimeParsingComplete( MimeBodyPart body, Boolean vDataIsEncrypted, Boolean vDataIsSigned, Boolean vDataSignatureVerified);
}
