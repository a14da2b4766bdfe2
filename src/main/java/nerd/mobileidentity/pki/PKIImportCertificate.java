/*
 * Stores a lone certificate into an account as a PKI operation, then saves the account and
 * notifies the handler.
 */
package nerd.mobileidentity.pki;

import android.app.Activity;

import java.security.cert.Certificate;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;

public class PKIImportCertificate extends PKIOperation
{
	private PKIImportCertificateHandler cHandler = null;
	private Certificate vCert = null;

	public PKIImportCertificate(PKIImportCertificateHandler context, MobileIdentityAccount ac, Certificate cert)
	{
		super((Activity) context, ac);
		this.cHandler = context;
		this.vCert = cert;
		// One step of its own, plus the account's storage steps added in pkiInit.
		this.PKI_STEPS = 1;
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

		// The account's storage result code is returned unchanged.
		return this.vAccount.storeCertificate(this.vCert);
	}

	@Override
	protected void pkiComplete()
	{
		// Saving happens here, after the certificate was stored in pkiPerform.
		this.vAccount.save();
		this.cHandler.importComplete();
	}
}
