/*
 * Represents one entry of the app's local keystore as an identity account, and puts a PIN in front
 * of its use. accessRequest opens a PIN dialog, and onPinEntry checks the PIN against a saved
 * entry or accepts it for a new one, then reports to the handler. The kept PIN lets getPrivateKey
 * read the key or lets storePKI write a key entry. After a successful write the PIN is dropped,
 * and the shared LocalStoreModule renumbers its aliases and rewrites the keystore file.
 */
package nerd.mobileidentity.modules.localstore;

import android.app.Activity;
import android.content.Context;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.accounts.MobileIdentityAccountHandler;
import nerd.mobileidentity.actions.ActionPinEntryDialog;
import nerd.mobileidentity.actions.ActionPinEntryDialogHandler;
import nerd.mobileidentity.certificates.LocalCertificate;
import nerd.mobileidentity.helpers.Alerts;

public class LocalStoreAccount extends MobileIdentityAccount implements ActionPinEntryDialogHandler {

	private KeyStore vKeyStore = null;
	private String vAlias = null;
	private Integer vID = 0;
	/**
	 * Holds the PIN from the last dialog entry until a store succeeds; null means no PIN has been
	 * entered yet or it has been cleared after storing.
	 */
	private String vPIN = null;
	/**
	 * True once the account maps to a keystore entry, either because it was built with an alias or
	 * because a store succeeded.
	 */
	private Boolean vSaved = false;
	Context cContext=null;
	MobileIdentityAccountHandler cHandler=null;
	
	public LocalStoreAccount(Context context, Integer id, KeyStore keyStore) {
		
		super();
		
		vID = id;
		cContext = context;
		vKeyStore = keyStore;
		
	}

	public LocalStoreAccount(Context context, Integer id, KeyStore keyStore, String alias) {
		
		this(context, id, keyStore);
		vAlias = alias;
		vSaved = true;
		
	}

	public Boolean isSaved() {

		return vSaved;
		
	}
	
	@Override
	public void accessRequest(MobileIdentityAccountHandler handler) {
		
		cHandler=handler;
		// A saved entry needs its existing PIN; an unsaved account asks for the PIN that will
		// protect its new key.
		if (vSaved)
			requestPin();
		else
			requestNewPin();
	}

	public void requestNewPin() {
		
		// The context must be an Activity, or the cast throws.
		new ActionPinEntryDialog((Activity) cContext, this, cContext.getString(R.string.please_enter_a_pin_to_protect_your_new_certificate), cContext.getString(R.string.pin));
		
	}

	public void requestPin() {
		
		new ActionPinEntryDialog((Activity) cContext, this, cContext.getString(R.string.please_enter_your_pin_for_the_following_certificate) + ": " + vAlias, cContext.getString(R.string.pin));
		
	}

	@Override
	public void onPinEntry(String pin) {
		
		// A null PIN only shows an alert, and the handler is not called.
		if (pin == null) {
			Alerts.show(cContext, cContext.getString(R.string.empty_pin));
		} else {
			vPIN = pin;
			try {
				
				// Reading the key verifies the PIN for an existing entry
				if (vAlias != null && vKeyStore.containsAlias(vAlias)) {
					PrivateKey key = (PrivateKey) vKeyStore.getKey(vAlias, pin.toCharArray());
				}
		        
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while reading the key, not only a wrong PIN, is reported as
				// PASSWORD_INVALID.
				cHandler.accountAccessDenied(LocalStoreErrors.PASSWORD_INVALID, new LocalStoreErrors(cContext));
				return;
			}	
		
			// If everything goes through

			cHandler.accountAccessGranted();
			
		}
		
	}

	@Override
	public void onPinEntryCancel() {
		
	}

	@Override
	public PrivateKey getPrivateKey() {
		
		// Without a PIN, including after storePKI has cleared it, this returns null; errors during
		// recovery also end in null.
		if (vPIN != null) {
			try {
				return (PrivateKey) vKeyStore.getKey(vAlias, vPIN.toCharArray());
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return null;
		
	}

	@Override
	public Certificate getCertificate() {
		
		Certificate certificate = null;
		
		try {
			// The result is null if the alias holds no certificate or the lookup throws.
			certificate = vKeyStore.getCertificate(vAlias);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		
		return certificate;
		
	}

	@Override
	public void setCSR(String csr) {


	}

	@Override
	public Integer getStoreSteps() {

		return 1;

	}

	@Override
	public Integer storeCertificate(Certificate certificate) {
	
		return -1;

	}

	@Override
	public Integer storePKI(KeyPair keypair, String alias) {

		// Result codes: 0 stored, 10 key pair or alias missing, 20 no PIN entered yet, 30 the
		// keystore refused the entry.
		Integer resultCode = 0;
		
		if (keypair == null || alias == null){
			resultCode = 10;
		} else if (vPIN == null) {
			resultCode = 20;
		} else {
			
			Certificate[] chain = new Certificate[0];
			
			try {
				vKeyStore.setKeyEntry(alias, keypair.getPrivate(), vPIN.toCharArray(), chain);
			} catch (KeyStoreException | IllegalArgumentException e) {
				e.printStackTrace();
				return 30;
			}
			
			// After we have that, lets get rid of the pin		
			vPIN = null;
			
			// The reload comes before the save, so the module's id map lists the new alias. Both
			// calls need LocalStoreModule to have been constructed.
			LocalStoreModule.instance.reloadAliases();
			LocalStoreModule.instance.saveKeyStore();
			
			vSaved = true;
			
			vAlias = alias;
			
		}

		return resultCode;
		
	}

	@Override
	public Integer storePKI(PrivateKey privkey, Certificate certificate, String alias) {

		Integer resultCode = 0;
		
		// This variant uses the same result codes as the key pair variant.
		if (privkey == null || certificate == null || alias == null){
			resultCode = 10;
		} else if (vPIN == null) {
			resultCode = 20;
		} else {
			
			Certificate[] chain = new Certificate[1];
			chain[0] = certificate;
			
			try {
				vKeyStore.setKeyEntry(alias, privkey, vPIN.toCharArray(), chain);
			} catch (KeyStoreException e) {
				e.printStackTrace();
				return 30;
			}
			
			// Besides the keystore entry, the certificate is saved as a LocalCertificate; it must
			// be an X509Certificate or the cast throws.
			LocalCertificate newCertificate = new LocalCertificate(cContext);
			newCertificate.setCertificate((X509Certificate )certificate);
			newCertificate.save();		
			
			// After we have that, lets get rid of the pin		
			vPIN = null;
			
			LocalStoreModule.instance.reloadAliases();
			LocalStoreModule.instance.saveKeyStore();
			// The reload numbers the aliases anew, so the account takes its alias's new id
			for (MobileIdentityAccount a : LocalStoreModule.instance.getAccounts(cContext, false))
				if (alias.equals(a.getAlias())) vID = a.getID();
			
			vSaved = true;
			vAlias = alias;
			
		}

		return resultCode;
		
	}
	
	public void delete() {
		
		try {
			// Deleting an alias that is not in the store changes nothing and writes no file.
			if (vKeyStore.containsAlias(vAlias)) {
				vKeyStore.deleteEntry(vAlias);
				LocalStoreModule.instance.reloadAliases();
				LocalStoreModule.instance.saveKeyStore();
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void save() {
		
		
	}

	@Override
	public String getListMain() {

		return vAlias;	
	}

	@Override
	public String getListSub() {
		
		return "";
	}

	@Override
	public String getModule() {

		// This matches the key under which MobileIdentityModuleManager registers the local store
		// module.
		return "mLocalStore";
	}

	@Override
	public String getModuleName() {
		
		return cContext.getString(R.string.local_keystore);
	}

	@Override
	public Integer getID() {

		return vID;
	}

	@Override
	public String getAlias() {

		return vAlias;
	}

	@Override
	public BigInteger getCertificateSerial() {
		
		BigInteger serial=null;
		try {
			// Assumes the entry's certificate is X.509; a KeyStoreException leaves the serial
			// null.
			X509Certificate cert = (X509Certificate) vKeyStore.getCertificate(vAlias);
			serial = cert.getSerialNumber();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		
		return serial;
		
	}
	
}
