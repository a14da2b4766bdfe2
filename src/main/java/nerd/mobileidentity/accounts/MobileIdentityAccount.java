package nerd.mobileidentity.accounts;

import android.content.Context;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Map;

import nerd.mobileidentity.modules.MobileIdentityModule;
import nerd.mobileidentity.modules.MobileIdentityModuleManager;

/**
 * Base type that each module's accounts extend. The static helpers reach accounts through the
 * module manager.
 */
public abstract class MobileIdentityAccount {
	public String vType = "";
	public Boolean iUseProgressDialog = false;

	/**
	 * Initiate account communication / open account configuration 
	 * 
	 * @param callerActivity handler notified about access result and progress
	 */
	abstract public void accessRequest(MobileIdentityAccountHandler callerActivity);

	/**
	 * Return actual code to represent module
	 * 
	 * @return String module code
	 */
	abstract public String getModule();
	
	/**
	 * Return module name
	 * 
	 * @return String
	 */
	abstract public String getModuleName();
	
	/**
	 * Return certificate stored in this account
	 * 
	 * @return certificate stored
	 */
	abstract public Certificate getCertificate();
	
	/**
	 * Return certificate serial number
	 */
	abstract public BigInteger getCertificateSerial();
	
	/**
	 * Return private key for this account
	 * 
	 * @return private key
	 */
	abstract public PrivateKey getPrivateKey();
	
	/**
	 * Return steps required for PKI storage
	 * 
	 * @return number of steps required
	 */
	abstract public Integer getStoreSteps();
	
	/**
	 * Store a key pair in this account
	 * 
	 * @param keyPair key pair to store
	 * @param alias alias to store the key under
	 */
	abstract public Integer storePKI(KeyPair keyPair, String alias);

	/**
	 * Store a private key and certificate in this account
	 * 
	 * @param privateKey private key to store
	 * @param cert certificate to store
	 * @param alias alias to store the key under
	 */
	abstract public Integer storePKI(PrivateKey privateKey, Certificate cert, String alias);
	
	/**
	 * Store server-signed certificate issued for pending CSR
	 * 
	 * @param cert
	 */
	abstract public Integer storeCertificate(Certificate cert);
	
	/**
	 * Get human-readable account name
	 * 
	 * Gets whatever module want to present as human-readable identification of account  
	 * 
	 * @return String
	 */
	abstract public String getAlias();
	
	/**
	 * Return account's DBID
	 */
	abstract public Integer getID();
	
	/**
	 * Returns main text to be visible in accounts list 
	 * 
	 * @return String
	 */
	abstract public String getListMain();
	
	/**
	 * Returns sub text to be visible in accounts list 
	 * 
	 * @return String
	 */
	abstract public String getListSub();
	
	/**
	 * Save account res (expecting that all data are filled)
	 */
	abstract public void save();
	
	/**
	 * Set CSR and prepare account to receive signed certificate
	 * 
	 * @param csr CSR
	 */
	abstract public void setCSR(String csr);
	
	/**
	 * Get account by type and ID (mainly load & initialize data)
	 * 
	 * @param cContext
	 * @param vType
	 * @param vDBRef
	 */
	public static MobileIdentityAccount getAccount(Context cContext, String vType, Integer vDBRef) {
		// Reads the static instance without creating one, unlike getAllAccounts, so a manager must
		// already have been set up.
		MobileIdentityModuleManager cMan = MobileIdentityModuleManager.instance;
		
		// Instance master module
		MobileIdentityModule cModule = cMan.getModule(vType);
		
        // Loading the account is left to the module that matches vType.
        return cModule.getAccount(cContext, vDBRef);
	}
	
	/**
	 * Get all accounts available from modules
	 * 
	 * @param cContext
	 * @return list with all accounts from modules
	 */
	public static ArrayList<MobileIdentityAccount> getAllAccounts(Context cContext, Boolean filterWithPKI) {
		// Returns an empty list, never null, when no module has accounts.
		ArrayList<MobileIdentityAccount> dataList = new ArrayList<MobileIdentityAccount>(); 
		
        Map<String, MobileIdentityModule> modules = 
        		MobileIdentityModuleManager.getInstance(cContext).getAllModules();
        
        // Result order follows the map's iteration order, with each module's accounts kept
        // together.
        for (Map.Entry<String, MobileIdentityModule> entry : modules.entrySet()) {
        	ArrayList<MobileIdentityAccount> accounts = entry.getValue().getAccounts(cContext, filterWithPKI);
        	
        	// A module may return null or an empty list; both are skipped.
        	if( accounts != null && accounts.size() > 0 ) {
        		dataList.addAll(accounts);
        	}
        }
        
        return dataList;
	}
}
