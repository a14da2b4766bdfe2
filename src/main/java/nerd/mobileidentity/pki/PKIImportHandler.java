/*
 * Callback fired once key and certificate are stored and saved.
 */
package nerd.mobileidentity.pki;

public interface PKIImportHandler
{
	public void importComplete();
}
