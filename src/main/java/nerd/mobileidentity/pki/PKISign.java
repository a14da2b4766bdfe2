/*
 * Signs the whole input stream with the account's private key using SHA512withRSA from the "SC"
 * provider, and passes the raw signature with the account certificate to the handler. pkiPerform
 * runs sign, which first buffers all the data through readData. pkiComplete then reports
 * vSignature, which stays null when signing fails.
 */
package nerd.mobileidentity.pki;

import android.app.Activity;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;

import javax.mail.internet.SharedInputStream;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;

import org.spongycastle.util.io.Streams;

public class PKISign
		extends PKIOperation {

	private PKISignHandler		cHandler	= null;

	private SharedInputStream	vData		= null;

	private byte[]				vDataBytes	= null;

	private byte[]				vSignature	= null;

	public PKISign(final PKISignHandler pHandler, final MobileIdentityAccount pAccount, final SharedInputStream data) {
		super((Activity) pHandler, pAccount);
		cHandler = pHandler;
		vData = data;
		PKI_STEPS = 4;
	}


	@Override
	protected void pkiInit() {
		// nothing to be done here
	}


	@Override
	protected Integer pkiPerform() {
		return sign(vAccount.getPrivateKey());
	}


	@Override
	protected void pkiComplete() {
		cHandler.signComplete(vSignature, vAccount.getCertificate());
	}


	/**
	 * Loads the whole input into vDataBytes. Any exception yields false.
	 */
	private Boolean readData() {
		// newStream(0, -1) gives a separate stream over all the data, and try-with-resources
		// closes it even when reading fails.
		try (final InputStream str = vData.newStream(0, -1)) {
			vDataBytes = Streams.readAll(str);
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}


	public byte[] getSignature() {
		return vSignature;
	}


	public Certificate getCertificate() {
		return vAccount.getCertificate();
	}

	/**
	 * A read failure returns SIGN_COULD_NOT_READ_FILE before any cryptography runs. Each JCA
	 * exception maps to its own error code, and 0 means vSignature holds the signature.
	 */
	public Integer sign(final PrivateKey mykey) {
		if (!readData())
			return PKIErrors.SIGN_COULD_NOT_READ_FILE;

		try {
			publishProgress(cContext.getString(R.string.signature_mode), cContext.getString(R.string.data_signing));

			Signature sig = null;
			sig = Signature.getInstance("SHA512withRSA", "SC");
			sig.initSign(mykey, new SecureRandom());

			publishProgress(cContext.getString(R.string.loading_data));
			// The whole buffer goes in as one update, so the signature covers every byte of the
			// input.
			sig.update(vDataBytes);

			publishProgress(cContext.getString(R.string.signing_data));
			vSignature = sig.sign();
			publishProgress(cContext.getString(R.string.done));

		} catch (final NoSuchAlgorithmException e) {
			e.printStackTrace();
			return PKIErrors.SIGN_INVALID_ALGO;
		} catch (final NoSuchProviderException e) {
			e.printStackTrace();
			return PKIErrors.SIGN_INVALID_PROVIDER;
		} catch (final InvalidKeyException e) {
			e.printStackTrace();
			return PKIErrors.SIGN_INVALID_KEY;
		} catch (final SignatureException e) {
			e.printStackTrace();
			return PKIErrors.SIGN_INVALID_SIGNATURE;
		}

		return 0;
	}
}
