/*
 * Callback receiving the signature bytes and the signing account's certificate.
 */
package nerd.mobileidentity.pki;

import java.security.cert.Certificate;

public interface PKISignHandler {
	public void signComplete(byte[] signature, Certificate signature_cert);
}
