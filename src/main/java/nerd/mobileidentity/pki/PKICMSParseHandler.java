/*
 * Callback for the unwrapped content plus flags describing encryption, signing and verification.
 */
package nerd.mobileidentity.pki;

import javax.mail.internet.SharedInputStream;

public interface PKICMSParseHandler
{
	public void envelopeParsingComplete(SharedInputStream decryptedData, String extension, Boolean wasEncrypted, Boolean wasSigned, Boolean signatureVerified);
}
