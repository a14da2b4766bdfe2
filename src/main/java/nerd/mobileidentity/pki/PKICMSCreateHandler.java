/*
 * Callback for the finished CMS bytes plus, for signed-only output, the signer certificate.
 */
package nerd.mobileidentity.pki;

import java.security.cert.Certificate;

import javax.mail.internet.SharedInputStream;

public interface PKICMSCreateHandler
{
	public void envelopeCreationComplete(SharedInputStream encryptedData, Certificate signer);
}
