/*
 * Serves one kind of identity account by supplying its list labels, creating account objects, and
 * starting the screens for adding an account, showing its details and reporting how an add went. A
 * base context from the constructor is used for string lookups and for starting the result
 * screens. Those result intents are built against lastUsedContext, which addAccount refreshes. An
 * in-memory list of account data is kept and edited by position, and wiping all accounts runs only
 * after the dialog from resetEverything is confirmed.
 */
package nerd.mobileidentity.modules.spi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.modules.MobileIdentityModule;
import nerd.mobileidentity.modules.spi.actions.SPIAccountDetailsActivity;
import nerd.mobileidentity.modules.spi.actions.SPIAddAccountActivity;
import nerd.mobileidentity.modules.spi.actions.SPIAddAccountResultActivity;

public class SPIModule extends MobileIdentityModule {

	/**
	 * Static, yet assigned through this in the constructor, so it refers to the module built last.
	 */
	public static SPIModule instance = null;
	/**
	 * Request code that addAccountWithResult passes to startActivityForResult; callers compare it
	 * in onActivityResult.
	 */
	public static int REQUEST_ADD = 10000;
	Context cContext = null;
	/**
	 * Context saved by resetEverything so killAllAccounts deletes and alerts through the screen
	 * that showed the dialog.
	 */
	Context cTmpContext = null;
	Context lastUsedContext = null;
	private ArrayList<SPIAccountData> vAccountData;


	public SPIModule(Context context) {
		super();
		this.vAccountData = new ArrayList<SPIAccountData>();
		this.instance = this;
		this.cContext = context;
		this.lastUsedContext = context;
	}

	public String getListMain() {
		return cContext.getString(R.string.spi_main);
	}

	public String getListSub() {
		return cContext.getString(R.string.spi_sub);
	}

	public MobileIdentityAccount getAccount(Context context, Integer accountid) {
		return new SPIAccount(context, accountid);
	}

	public ArrayList<SPIAccountData> getData() {
		return this.vAccountData;
	}

	/**
	 * Falls back to the base context when none is given and records the choice in lastUsedContext
	 * for the later result intents.
	 */
	private Context checkContext(Context context) {
		if (context == null) {
			this.lastUsedContext = this.cContext;
		} else {
			this.lastUsedContext = context;
		}
		return this.lastUsedContext;
	}
	
	public void killAllAccounts() {
		// Without a prior resetEverything call, the base context is used.
		if(this.cTmpContext == null) this.cTmpContext = this.cContext;
		SPIAccountData data = new SPIAccountData(this.cTmpContext);
		data.deleteEverything();
		Alerts.show(this.cTmpContext, this.cContext.getString(R.string.deleted_all_accounts));
	}
	
	public void resetEverything(Context context) {
		
		this.cTmpContext = context;
		
		new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(this.cContext.getString(R.string.warning))
		.setMessage(this.cContext.getString(R.string.delete_all_accounts_confirmation))
		.setPositiveButton(this.cContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				killAllAccounts();
			}
		})
		.setNegativeButton(this.cContext.getString(R.string.no), null)
		.show();
		
	}

	public void addAccountWithResult(Activity context) {	
		final Intent myIntent = new Intent();
		myIntent.setClass(context, SPIAddAccountActivity.class);
		context.startActivityForResult(myIntent, REQUEST_ADD);
	}
	
	public void addAccount(Context context) {	
		checkContext(context);
		final Intent myIntent = new Intent();
		myIntent.setClass(this.lastUsedContext, SPIAddAccountActivity.class);
		this.lastUsedContext.startActivity(myIntent);
	}

	public void accountDetails(Context context, Integer id) {

		final Intent myIntent = new Intent();
		myIntent.setClass(context, SPIAccountDetailsActivity.class);
		myIntent.putExtra("account",id);
		context.startActivity(myIntent);

	}

	public void accountAdded(SPIAccountData newAccount, String newPin, Integer reset) {

		final Intent myIntent = new Intent();
		myIntent.setClass(this.lastUsedContext, SPIAddAccountResultActivity.class);
		myIntent.putExtra("status", 0);
		// Any nonzero reset becomes true, and status 0 marks success for the result screen.
		myIntent.putExtra("reset",reset!=0);
		myIntent.putExtra("account",newAccount.getID());
		myIntent.putExtra("pin",newPin);
		this.cContext.startActivity(myIntent);		

	}

	public void accountUpdated(SPIAccountData account) {

		// Removing and then inserting at the same index keeps every other entry in place; position
		// must be a valid index in the list.
		this.vAccountData.remove(account.position);
		this.vAccountData.add(account.position, account);

	}

	public void addingAccountFailed(int status) {

		final Intent myIntent = new Intent();
		myIntent.setClass(this.lastUsedContext, SPIAddAccountResultActivity.class);
		myIntent.putExtra("status", status);
		this.cContext.startActivity(myIntent);		

	}

	public SPIAccountData getAccountAtPosition(int position) {
		return this.vAccountData.get(position);   	
	}

	public ArrayList<MobileIdentityAccount> getAccounts(Context context, Boolean withPKI) {
		SPIAccountData list = new SPIAccountData(context);
		// With withPKI, only rows matching the WHERE clause on requestpending and certificate are
		// returned; otherwise the unfiltered list comes back.
		return (withPKI ? 
				list.getList(context,"WHERE requestpending = '0' AND certificate <> ''")
				: list.getList(context)
				);
	}

}
