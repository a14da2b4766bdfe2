/*
 * Wraps a block of data in CMS structures for a handler activity: if an account is given, the data
 * is signed with its key and certificate, and if a recipient certificate is given, the result is
 * encrypted to that recipient. pkiPerform hands all the work to createEnvelope, which fills
 * vSignedData and then vEncryptedData in that order. pkiComplete passes the outermost layer that
 * was produced back to the handler. The step count grows by one for each optional layer, so
 * progress tracks the work actually done.
 */
package nerd.mobileidentity.pki;

import android.app.Activity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.mail.internet.SharedInputStream;
import javax.mail.util.SharedByteArrayInputStream;
import javax.mail.util.SharedFileInputStream;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.certificates.LocalCertificate;

import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessable;
import org.spongycastle.cms.CMSProcessableSpecialInputStream;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;

public class PKICMSCreate extends PKIOperation
{
	private PKICMSCreateHandler cHandler = null;
	private LocalCertificate vRcpt = null;
	private SharedInputStream vData = null;
	private SharedInputStream vSignedData = null;
	private SharedInputStream vEncryptedData = null;

	public PKICMSCreate(PKICMSCreateHandler context, MobileIdentityAccount ac, SharedInputStream data, LocalCertificate rcpt)
	{
		// The handler must also be an Activity, since it is cast to one here and kept separately
		// as cHandler for the callback.
		super((Activity) context, ac);

		this.cHandler = context;
		this.vData = data;
		this.vRcpt = rcpt;

		// Base of two steps plus one per optional layer; with both an account and a recipient set,
		// the count is 4.
		this.PKI_STEPS = 2;

		if (this.vAccount != null) this.PKI_STEPS++;
		if (this.vRcpt != null) this.PKI_STEPS++;
	}

	@Override
	protected void pkiInit()
	{
	}

	@Override
	protected Integer pkiPerform()
	{
		return createEnvelope();
	}

	@Override
	protected void pkiComplete()
	{
		// Encrypted output takes priority and is sent with no signer certificate; otherwise the
		// signed bytes go out together with the signing account's certificate.
		if (this.vEncryptedData != null) this.cHandler.envelopeCreationComplete(this.vEncryptedData, null);
		else this.cHandler.envelopeCreationComplete(this.vSignedData, this.vAccount.getCertificate());
	}

	/**
	 * Returns 0 on success or a PKIErrors code, one per caught exception type. Signing runs before
	 * encryption so that the envelope wraps the whole signed structure rather than the raw data.
	 */
	public Integer createEnvelope()
	{
		this.publishProgress(
				this.cContext.getString(R.string.warming_up),
				this.cContext.getString(R.string.creating_envelope)
		);

		SharedInputStream dataStream = this.vData;

		try
		{
			if (this.vAccount != null)
			{
				this.publishProgress(this.cContext.getString(R.string.signing_data));

				CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
				// Signs with the account's private key and certificate using a SHA-512 digest; the
				// certificate is cast to X509Certificate for the generator.
				generator.addSigner(this.vAccount.getPrivateKey(), (X509Certificate) this.vAccount.getCertificate(), CMSSignedDataGenerator.DIGEST_SHA512);

				// Attaches the signer's own certificate, from getCertStore, to the signed
				// structure.
				generator.addCertificatesAndCRLs(this.getCertStore());
				CMSProcessable content = new CMSProcessableSpecialInputStream(dataStream);
				// The true flag embeds the content inside the signed structure, which is what lets
				// PKICMSParse later pull the original bytes back out with getSignedContent.
				CMSSignedData signedData = generator.generate(content, true, "SC");
				// The encoded bytes are wrapped as a shared stream so the encryption step can read
				// them through CMSProcessableSpecialInputStream.
				this.vSignedData = new SharedByteArrayInputStream(signedData.getEncoded());
			}

			if (this.vRcpt != null)
			{
				this.publishProgress(this.cContext.getString(R.string.encrypting_data));

				// Encrypt the plain data when nothing was signed
				if (this.vSignedData == null) this.vSignedData = this.vData;
				CMSEnvelopedDataGenerator env = new CMSEnvelopedDataGenerator();
				// Only the holder of the private key for this one certificate can open the
				// envelope.
				env.addKeyTransRecipient(this.vRcpt.getCertificate());
				// AES-256 in CBC mode with a 256-bit key, through the SC provider.
				CMSEnvelopedData encryptedPart = env.generate(
						new CMSProcessableSpecialInputStream(this.vSignedData),
						CMSEnvelopedDataGenerator.AES256_CBC,
						256, "SC"
				);

				this.vEncryptedData = new SharedByteArrayInputStream(encryptedPart.getEncoded());
			}

			this.publishProgress(this.cContext.getString(R.string.done));
		}
		catch (CertStoreException e)
		{
			e.printStackTrace();
			return PKIErrors.CMS_CREATE_CERT_STORE_ERROR;
		}
		catch (CMSException e)
		{
			e.printStackTrace();
			return PKIErrors.CMS_CREATE_EXCEPTION;
		}
		catch (GeneralSecurityException e)
		{
			e.printStackTrace();
			return PKIErrors.CMS_CREATE_SECURITY_EXCEPTION;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return PKIErrors.CMS_CREATE_IO_ERROR;
		}

		return 0;
	}

	/**
	 * Builds a collection store holding just the signing account's certificate; it needs vAccount
	 * to be non-null, which createEnvelope checks before calling it.
	 */
	private CertStore getCertStore() throws GeneralSecurityException
	{
		ArrayList<Certificate> list = new ArrayList<Certificate>();
		list.add(this.vAccount.getCertificate());
		return CertStore.getInstance("Collection", new CollectionCertStoreParameters(list), "SC");
	}
}
