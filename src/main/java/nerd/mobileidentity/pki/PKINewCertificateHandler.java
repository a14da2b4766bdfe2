/*
 * Callback contract that receives a location string once generation completes.
 */
package nerd.mobileidentity.pki;

public interface PKINewCertificateHandler
{
	public void generationComplete(String localurl);
}
