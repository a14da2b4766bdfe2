/*
 * An account whose private key and certificate are kept in SPIAccountData and written with a key
 * obtained from a server. accessRequest shows a PIN dialog, and the entered PIN goes to validate,
 * which starts an SPIServerRequest. The result comes back through serverRequestResult: status 0
 * keeps the returned "encryptionKey" in ek and reports access granted, and any other status
 * reports denial. The store methods and getPrivateKey depend on ek, so a successful access request
 * must come first; until then the store methods alert and return 102. Progress goes to the
 * MobileIdentityAccountHandler, which must be set before validate runs.
 */
package nerd.mobileidentity.modules.spi;

import android.app.Activity;
import android.content.Context;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.accounts.MobileIdentityAccountHandler;
import nerd.mobileidentity.actions.ActionPinEntryDialog;
import nerd.mobileidentity.actions.ActionPinEntryDialogHandler;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.helpers.Logger;
import nerd.mobileidentity.modules.spi.requests.SPIServerRequest;
import nerd.mobileidentity.modules.spi.requests.SPIServerRequestErrors;
import nerd.mobileidentity.modules.spi.requests.SPIServerRequestHandler;
import nerd.mobileidentity.modules.spi.requests.SPIServerRequestResponseErrors;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlrpc.android.Base64Coder;

public class SPIAccount extends MobileIdentityAccount implements
		ActionPinEntryDialogHandler, SPIServerRequestHandler {
	private SPIServerRequest myRequest = null;

	public final Boolean iUseProgressDialog = true;

	/**
	 * Reported by getStoreSteps; it matches the two backgroundProgressUpdate calls each storePKI
	 * makes.
	 */
	private final Integer STEPS_STORE = 2;

	private Context cContext;
	private MobileIdentityAccountHandler cHandler;

	private SPIAccountData vAccountData;

	private byte[] vNewKey = null;
	private byte[] vNewCert = null;
	private String vNewAlias = "";
	/**
	 * While true, server results and progress updates are ignored.
	 */
	private Boolean vCancelled = false;

	/**
	 * Base64 text from the server's validate response; null means access has not been granted yet.
	 */
	private String ek = null;

	/**
	 * This constructor and the last one leave cHandler null, so accessRequest must supply a
	 * handler before validate or any progress call.
	 */
	public SPIAccount(final Context context, final Integer accountID) {
		cContext = context;

		vAccountData = new SPIAccountData(context, accountID);

		vType = "mSPI";
	}

	public SPIAccount(final Context context,
			final MobileIdentityAccountHandler handler, final Integer accountID) {
		cContext = context;

		cHandler = handler;

		vAccountData = new SPIAccountData(context, accountID);

		vType = "mSPI";
	}

	public SPIAccount(final Context context,
			final MobileIdentityAccountHandler handler,
			final SPIAccountData accountData) {
		cContext = context;

		cHandler = handler;

		vAccountData = accountData;

		vType = "mSPI";
	}

	public SPIAccount(final Context context, final SPIAccountData account) {
		cContext = context;

		vAccountData = account;

		vType = "mSPI";
	}

	public void setErrorHandling(final Boolean state) {
		return;
	}

	@Override
	public Integer getStoreSteps() {
		return STEPS_STORE;
	}

	@Override
	public void accessRequest(final MobileIdentityAccountHandler handler) {
		if (handler == null) {
			Alerts.show(cContext,
					cContext.getString(R.string.critical_error_handler));
		} else {
			cHandler = handler;
			requestPin();
		}
	}

	public void validate(final String pin) {
		// Step 1 of SPIServerRequest.progressSteps is shown before the request starts; later steps
		// arrive through serverRequestProgress.
		cHandler.progressShow(SPIServerRequest.progressSteps);
		cHandler.progressUpdate(1, cContext.getString(R.string.please_wait_dots),
				cContext.getString(R.string.communicating_with_server));
		myRequest = new SPIServerRequest(this, cContext, vAccountData);
		myRequest.execute("validate", pin);
	}

	private void accessDenied(final Integer status) {
		// Positive statuses are described by SPIServerRequestResponseErrors; zero and negative
		// ones are described by SPIServerRequestErrors.
		if (status > 0) {
			cHandler.accountAccessDenied(status,
					new SPIServerRequestResponseErrors(cContext));
		} else {
			cHandler.accountAccessDenied(status,
					new SPIServerRequestErrors(cContext));
		}
	}

	private void accessGranted(final JSONObject data) {
		try {
			ek = data.getString("encryptionKey");

			cHandler.accountAccessGranted();
		} catch (JSONException e) {
			e.printStackTrace();
			// A response without encryptionKey counts as a denial with code -10000, which is
			// handled by the request-error class because it is not positive.
			cHandler.accountAccessDenied(-10000, new SPIServerRequestErrors(
					cContext));
		}
	}

	@Override
	public void setCSR(final String csr) {
		vAccountData.setCSR(csr);
	}

	@Override
	public void serverRequestResult(final String func, final Integer status,
			final JSONObject data) {
		Logger.log(cContext.getString(R.string.status) + ": "
				+ status.toString());

		// A result that arrives after cancellation is dropped, and myRequest is left set.
		if (vCancelled == false) {
			if (status == 0) {
				accessGranted(data);
			} else {
				Logger.log(func + " " + cContext.getString(R.string.request_failed_code)
						+ ": " + status);
				accessDenied(status);
			}

			myRequest = null;
		}
	}

	@Override
	public void serverRequestProgress(final Integer progressAmount,
			final String progressState) {
		if (vCancelled == false) {
			cHandler.progressUpdate(progressAmount, progressState);
		}
	}

	public void requestPin() {
		// cContext must be an Activity here, or the cast throws ClassCastException.
		new ActionPinEntryDialog((Activity) cContext, this,
				cContext.getString(R.string.enter_pin_of_account), "PIN:");

		return;
	}

	@Override
	public void onPinEntry(final String pin) {
		validate(pin);
	}

	@Override
	public void onPinEntryCancel() {
		return;
	}

	@Override
	public PrivateKey getPrivateKey() {
		return vAccountData.getPKIKey(ek);
	}

	@Override
	public Certificate getCertificate() {
		return vAccountData.getPKICert();
	}

	@Override
	public BigInteger getCertificateSerial() {
		return vAccountData.getPKICertSerial();
	}

	@Override
	public Integer storePKI(final PrivateKey key, final Certificate cert,
			final String alias) {
		Integer ret = 0;

		if (ek == null) {
			// The handler itself must be an Activity for this alert.
			Alerts.show((Activity) cHandler,
					cContext.getString(R.string.no_access));
			ret = 102;
		} else {
			vCancelled = false;

			// Both values are encoded before any progress is shown; a certificate encoding failure
			// returns 102 with no progress updates.
			vNewKey = key.getEncoded();
			try {
				vNewCert = cert.getEncoded();
			} catch (CertificateEncodingException e1) {
				e1.printStackTrace();
				return 102;
			}
			vNewAlias = alias;

			cHandler.backgroundProgressUpdate(cContext
					.getString(R.string.encrypting_pki_data));

			vAccountData.updatePKI(Base64Coder.decode(ek), vNewKey, vNewCert,
					vNewAlias);

			cHandler.backgroundProgressUpdate(cContext
					.getString(R.string.operation_successful));

			// Clearing the fields after the write keeps the raw key bytes from staying in this
			// object.
			vNewKey = null;
			vNewCert = null;
		}

		return ret;
	}

	@Override
	public Integer storePKI(final KeyPair keypair, final String alias) {
		Integer ret = 0;

		if (ek == null) {
			Alerts.show((Activity) cHandler,
					cContext.getString(R.string.no_access));
			ret = 102;
		} else {
			vCancelled = false;

			vNewKey = keypair.getPrivate().getEncoded();
			vNewAlias = alias;

			cHandler.backgroundProgressUpdate(cContext
					.getString(R.string.encrypting_pki_data));

			// With no certificate argument, the certificate bytes given to updatePKI are a single
			// zero byte.
			vNewCert = new byte[1];
			vNewCert[0] = (byte) 0;

			vAccountData.updatePKI(Base64Coder.decode(ek), vNewKey, vNewCert,
					vNewAlias);

			cHandler.backgroundProgressUpdate(cContext
					.getString(R.string.operation_successful));

			vNewKey = null;
			vNewCert = null;
		}

		return ret;
	}

	@Override
	public Integer storeCertificate(final Certificate cert) {
		Integer ret = 0;

		if (ek == null) {
			Alerts.show((Activity) cHandler,
					cContext.getString(R.string.no_access));
			ret = 102;
		} else {
			// Unlike storePKI, this passes ek still Base64-encoded, and returns whatever code
			// SPIAccountData gives.
			ret = vAccountData.storeCertificate(ek, cert);
		}

		return ret;
	}

	@Override
	public void save() {
		vAccountData.save();
	}

	@Override
	public String getListMain() {
		return vAccountData.getListMain();
	}

	@Override
	public String getListSub() {
		return vAccountData.getListSub();
	}

	@Override
	public String getModule() {
		// The same id that the constructors assign to vType.
		return "mSPI";
	}

	@Override
	public String getModuleName() {
		return cContext.getString(R.string.server_protected_identification);
	}

	@Override
	public Integer getID() {
		return vAccountData.getID();
	}

	@Override
	public String getAlias() {
		return vAccountData.getAlias();
	}
}
