/*
 * Checks a detached SHA512withRSA signature over a data stream by trying each locally stored
 * certificate that has an RSA key until one verifies. Only the resulting boolean reaches the
 * handler. pkiPerform rejects missing inputs, readData buffers both streams, and verify sets
 * vStatus for pkiComplete. Error codes from verify never reach the handler, which still receives
 * vStatus as it was left.
 */
package nerd.mobileidentity.pki;

import android.app.Activity;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Iterator;

import javax.mail.internet.SharedInputStream;

import nerd.mobileidentity.R;
import nerd.mobileidentity.certificates.LocalCertificate;

import org.spongycastle.util.io.Streams;

public class PKIVerify
		extends PKIOperation {

	public final static Integer	STEPS		= 3;
	protected PKIVerifyHandler	cHandler	= null;
	protected SharedInputStream	vSig		= null;
	protected SharedInputStream	vData		= null;
	protected byte[]			vSigBytes	= null;
	protected byte[]			vDataBytes	= null;
	protected Boolean			vStatus		= false;


	public PKIVerify(PKIVerifyHandler pHandler, SharedInputStream sig, SharedInputStream data) {
		super((Activity) pHandler, null);
		cHandler = pHandler;
		vData = data;
		vSig = sig;
		PKI_STEPS = STEPS;
	}


	@Override
	protected void pkiInit() {
		// nothing to be done here
	}


	@Override
	protected Integer pkiPerform() {
		// Either missing stream returns the same -10000 code before anything is read, leaving
		// vStatus false.
		if (vData == null)
			return -10000;
		if (vSig == null)
			return -10000;

		return verify();
	}


	@Override
	protected void pkiComplete() {
		cHandler.verifyComplete(vStatus);
	}


	private Boolean readData() {
		// Both streams are opened from offset 0 to the end and closed together, and a failure in
		// either makes the read fail.
		try (InputStream str = vData.newStream(0, -1); InputStream sigStr = vSig.newStream(0, -1)) {
			vDataBytes = Streams.readAll(str);
			vSigBytes = Streams.readAll(sigStr);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}


	protected Integer verify() {
		if (!readData())
			return PKIErrors.VERIFY_IO_ERROR;
		try {
			publishProgress(cContext.getString(R.string.warming_up), cContext.getString(R.string.signature_verification));
			LocalCertificate lc = new LocalCertificate((Activity) cHandler);
			Iterator<LocalCertificate> itc = lc.getList((Activity) cHandler).iterator();
			LocalCertificate tc = null;

			publishProgress(cContext.getString(R.string.verifying_data));
			// The loop stops at the first certificate that verifies. With no stored certificates,
			// or none that match, vStatus stays false.
			while (itc.hasNext()) {
				tc = itc.next();

				Signature sig = Signature.getInstance("SHA512withRSA", "SC");

				// A certificate whose key is not RSA can't check this signature, so it is skipped.
				if (!"RSA".equals(tc.getCertificate().getPublicKey().getAlgorithm()))
					continue;
				// Passing the certificate rather than its key makes Java reject one whose critical
				// key usage forbids signatures, and the InvalidKeyException ends the whole search.
				sig.initVerify(tc.getCertificate());
				sig.update(vDataBytes);
				// Malformed signature bytes throw SignatureException instead of returning false,
				// which gives VERIFY_SIGNATURE_INVALID.
				vStatus = sig.verify(vSigBytes);

				if (vStatus)
					break;
			}

			publishProgress(cContext.getString(R.string.done));

		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return PKIErrors.VERIFY_CERTIFICATE_INVALID;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return PKIErrors.VERIFY_ALGORITHM_INVALID;
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			return PKIErrors.VERIFY_PROVIDER_INVALID;
		} catch (SignatureException e) {
			e.printStackTrace();
			return PKIErrors.VERIFY_SIGNATURE_INVALID;
		} catch (Exception e) {
			e.printStackTrace();
			return PKIErrors.VERIFY_SIGNATURE_VERIFICATION_ERROR;
		}

		return 0;
	}
}
