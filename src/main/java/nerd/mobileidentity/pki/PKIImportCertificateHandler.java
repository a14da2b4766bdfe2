/*
 * Callback fired after the certificate is stored and saved.
 */
package nerd.mobileidentity.pki;

public interface PKIImportCertificateHandler
{
	public void importComplete();
}
