/*
 * Stores an imported private key, certificate and alias into an account as a PKI operation, then
 * saves the account and notifies the handler.
 */
package nerd.mobileidentity.pki;

import android.app.Activity;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;

public class PKIImport extends PKIOperation
{
	private PKIImportHandler cHandler = null;
	private PrivateKey vKey = null;
	private Certificate vCert = null;
	private String vAlias = null;

	public PKIImport(PKIImportHandler context, MobileIdentityAccount ac, PrivateKey key, Certificate cert, String alias)
	{
		super((Activity) context, ac);
		this.cHandler = context;
		this.vKey = key;
		this.vCert = cert;
		this.vAlias = alias;

		// Three steps of its own; pkiInit adds whatever number the account reports for storing.
		this.PKI_STEPS = 3;
	}

	@Override
	protected void pkiInit()
	{
		this.stepsAdd(this.vAccount.getStoreSteps());
	}

	@Override
	protected Integer pkiPerform()
	{
		this.publishProgress(
				this.cContext.getString(R.string.please_wait_dots),
				this.cContext.getString(R.string.storing_pki)
		);

		// The account's storage result code is returned as is.
		return this.vAccount.storePKI(this.vKey, this.vCert, this.vAlias);
	}

	@Override
	protected void pkiComplete()
	{
		// The account is saved only in the completion hook, after storePKI has run.
		this.vAccount.save();
		this.cHandler.importComplete();
	}
}
