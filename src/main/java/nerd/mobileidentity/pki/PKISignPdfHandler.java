/*
 * Callback receiving the file name of the signed PDF.
 */
package nerd.mobileidentity.pki;

public interface PKISignPdfHandler {
	public void signComplete(String signedPdfName);
}
