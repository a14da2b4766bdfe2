/*
 * Callback receiving true when some stored certificate verified the signature.
 */
package nerd.mobileidentity.pki;

public interface PKIVerifyHandler {
	public void verifyComplete(Boolean status);
}
