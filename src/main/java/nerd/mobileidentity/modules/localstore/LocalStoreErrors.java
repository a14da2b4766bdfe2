/*
 * Supplies the local store's error messages, keyed by code under the prefix "localstore.", and
 * sends their display to PKIErrorActivity.
 */
package nerd.mobileidentity.modules.localstore;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nerd.mobileidentity.R;
import nerd.mobileidentity.helpers.Errors;
import nerd.mobileidentity.pki.actions.PKIErrorActivity;

public class LocalStoreErrors extends Errors {

	public static final int PASSWORD_INVALID     = 100;
	
	public LocalStoreErrors(Context context){
		
		prefix="localstore.";
		
		Map<Integer, String> myMap = new HashMap<Integer,String>();
		
		myMap.put(PASSWORD_INVALID, context.getString(R.string.err_password_invalid));
		
		// The message map cannot be changed after construction.
		vErrorMessages = Collections.unmodifiableMap(myMap);
		
	}
	
	@Override
	public void showErrorResult(Context context, String code, String message){
		
		// Both overloads set the error screen class before delegating, so it is in place whichever
		// one is called.
		errorClass = PKIErrorActivity.class;
		showErrorResultInternal(context, code, message);	
		
	}
	
	@Override
	public void showErrorResult(Context context, Integer id){
		
		errorClass = PKIErrorActivity.class;
		showErrorResultInternal(context, id);	
		
	}
	
}
