/*
 * Keeps one keystore that is loaded lazily from a file in the app's files directory, and exposes
 * its aliases as accounts numbered by integer ids. addAccount, getAccount and getAccounts first
 * call loadKeyStore, which reads the file once, copies over a store from external storage if only
 * that one exists, and builds the id-to-alias map. LocalStoreAccount writes entries into this same
 * keystore, then calls reloadAliases and saveKeyStore through the static instance.
 */
package nerd.mobileidentity.modules.localstore;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.modules.MobileIdentityModule;
import nerd.mobileidentity.modules.localstore.actions.LocalStoreAccountDetailsActivity;
import nerd.mobileidentity.pki.actions.PKIImportActivity;

public class LocalStoreModule extends MobileIdentityModule {
	
	Context cContext=null;
	private KeyStore vKeyStore = null;
	/**
	 * Maps account ids to aliases; a null alias marks an id reserved by addAccount that has not
	 * been stored yet.
	 */
	private Map<Integer, String> vAccounts = null;
	/**
	 * The id counter only grows; each reload continues from it rather than starting again at 1.
	 */
	private Integer vAccountCount = 0;
	private static final String vLocalStoreFolder = "/data/nerd.mobileidentity/modules/localstore/";
	private static final String vLocalStoreFile = "keystore.p12";
	private static final String vLocalStorePassword = "THIS-DOESNT-MATTER-FOR-NOW";
	public static LocalStoreModule instance = null;
	
	public LocalStoreModule(Context context){

		instance = this;
		cContext = context;
		
	}
	
	@Override
	public String getListMain(){
		
		return cContext.getString(R.string.localstore_main);

	}
	
	@Override
	public String getListSub(){
		
		return cContext.getString(R.string.localstore_sub);

	}
	
	private File getStoreFile() {
		
		// The folder path is appended to the files directory path as text, and missing folders are
		// created before the file is returned.
		File storeFolder = new File(cContext.getFilesDir() + vLocalStoreFolder);
		if (!storeFolder.exists())
			storeFolder.mkdirs();
		return new File(storeFolder, vLocalStoreFile);
		
	}
	
	private File getLegacyStoreFile() {
		
		// The older location on external storage; this code only reads and deletes here, and never
		// creates the folder.
		File storeFolder = new File(Environment.getExternalStorageDirectory() + vLocalStoreFolder);
		return new File(storeFolder, vLocalStoreFile);
		
	}
	
	private void loadKeyStore() {
		
		if (vKeyStore == null) {
			
	        try {
				vKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
	        
	        // If no keystore type is available, the user is alerted and vKeyStore stays null, so
	        // the next call tries again.
	        if (vKeyStore == null) {
	        	
	        	Alerts.show(cContext, cContext.getString(R.string.keystore_creation_failed));
	    		
	        } else {

	        	File storeFile = getStoreFile();
	        	File legacyFile = getLegacyStoreFile();
	        	// The legacy file is used only when the private file is absent.
	        	boolean fromLegacy = !storeFile.exists() && legacyFile.exists();
	        	FileInputStream data = null;
		        
	        	try {
					data = new FileInputStream(fromLegacy ? legacyFile : storeFile);
					vKeyStore.load(data, vLocalStorePassword.toCharArray());
					data.close();
					// The loaded legacy store is written to the private file, and the legacy file
					// is deleted only if that write produced the file.
					if (fromLegacy) {
						saveKeyStore();
						if (storeFile.exists())
							legacyFile.delete();
					}
				} catch (FileNotFoundException e1) {
					
					// No stored file yet, start with an empty keystore
			        try {
						vKeyStore.load(null, vLocalStorePassword.toCharArray());
					} catch (NoSuchAlgorithmException e2) {
						e2.printStackTrace();
					} catch (CertificateException e2) {
						e2.printStackTrace();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				} catch (CertificateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		        
		        // Aliases are renumbered after every load, whether the file was read, was missing
		        // or failed to load.
		        reloadAliases();
		        
	        }
		}
	}

	public void reloadAliases() {
		
        // The fresh map drops the placeholders reserved by addAccount. Example: with the counter
        // at 3 and two aliases stored, the aliases get ids 4 and 5, and ids 1 to 3 no longer
        // resolve.
        vAccounts = new HashMap<Integer, String>();
		
        try {
			Enumeration<String> e = vKeyStore.aliases();

			while(e.hasMoreElements()) {
				vAccountCount++;
				String alias = e.nextElement();
				vAccounts.put(vAccountCount, alias);
			}
			
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
		}
	
	}

	public void saveKeyStore() {
		
		if (vKeyStore!= null) {
	        File storeFile = getStoreFile();
			try (FileOutputStream data = new FileOutputStream(storeFile)) {
				// Each save overwrites the file with the whole keystore, and try-with-resources
				// closes the stream even when the write fails.
				vKeyStore.store(data, vLocalStorePassword.toCharArray());
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	@Override
	public void addAccount(Context context){
		
		loadKeyStore();

		// Reserves a new id with no alias; PKIImportActivity receives this id, and getAccount on
		// it returns an unsaved account.
		vAccountCount++;
		vAccounts.put(vAccountCount, null);
		
		Intent myIntent = new Intent();
        myIntent.setClass(context, PKIImportActivity.class);
        myIntent.putExtra("accountType","mLocalStore");
        myIntent.putExtra("account",vAccountCount);
	    context.startActivity(myIntent);
		
	}

	@Override
	public void accountDetails(Context context, Integer id) {

		Intent myIntent = new Intent();
        myIntent.setClass(context, LocalStoreAccountDetailsActivity.class);
        myIntent.putExtra("account",id);
	    context.startActivity(myIntent);
		
	}
	
	@Override
	public void resetEverything(Context context) {
		
		try {
 			// Replaces the keystore with an empty one and writes it over the file, so all stored
 			// entries are lost.
 			vKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// A keystore must be initialized before it can be stored
			vKeyStore.load(null, vLocalStorePassword.toCharArray());
			saveKeyStore();
			reloadAliases();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public MobileIdentityAccount getAccount(Context context, Integer id){

		loadKeyStore();

		// An unknown id gives null; a reserved id without an alias gives an unsaved account, and
		// any other id gives a saved account bound to its alias.
		if (vAccounts.containsKey(id)){
			if (vAccounts.get(id) == null)
				return new LocalStoreAccount(context, id, vKeyStore);
			else
				return new LocalStoreAccount(context, id, vKeyStore, vAccounts.get(id));
		} else {
			return null;
		}
		
	}
	
	@Override
	public ArrayList<MobileIdentityAccount> getAccounts(Context context, Boolean withPKI) {
		
		loadKeyStore();
		
		ArrayList<MobileIdentityAccount> accounts = new ArrayList<MobileIdentityAccount>();
		
        Iterator<Map.Entry<Integer, String>> ac = vAccounts.entrySet().iterator();
        while (ac.hasNext()) {
            Map.Entry<Integer, String> data = ac.next();
            // Only entries with a non-empty alias are listed, so reserved placeholders are
            // skipped; the order follows HashMap iteration, not the ids.
            if (data.getValue() != null && data.getValue().length() > 0 )
            	accounts.add(new LocalStoreAccount(context, data.getKey(), vKeyStore, data.getValue()));
        }

		return accounts;
		
		
	}
	
}
