/*
 * Holds the identity modules in a map keyed by type string, with one SPI module and one local
 * keystore module, and shares one manager through a static field. getInstance builds the manager
 * on the first call and returns that same object afterwards.
 */
package nerd.mobileidentity.modules;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import nerd.mobileidentity.modules.localstore.LocalStoreModule;
import nerd.mobileidentity.modules.spi.SPIModule;

public class MobileIdentityModuleManager {
	
	Context cContext=null;
	private Map<String, MobileIdentityModule> mModules=null;
	public static MobileIdentityModuleManager instance = null;
    
	public MobileIdentityModuleManager(Context context){
		// Any construction replaces the shared instance, even one made outside getInstance.
		instance = this;
		cContext=context;
		
		Map<String, MobileIdentityModule> mods = new HashMap<String, MobileIdentityModule>();
		mods.put("mSPI", new SPIModule(context));
		mods.put("mLocalStore", new LocalStoreModule(context));
		mModules = mods;
	}
	
	public MobileIdentityModule getModule(String type){
		
		return mModules.get(type);
	}
	
	public Map<String, MobileIdentityModule> getAllModules(){
		
		return mModules;
	}
	
	public static MobileIdentityModuleManager getInstance(Context context){
		
		if (instance == null)
			instance = new MobileIdentityModuleManager(context);
		return instance;
		
	}

}
