/*
 * Declares what each identity module supplies: the texts for its menu row, screens to add or show
 * an account, a full reset, and lookup of its accounts by integer id.
 */
package nerd.mobileidentity.modules;

import android.content.Context;

import java.util.ArrayList;

import nerd.mobileidentity.accounts.MobileIdentityAccount;

public abstract class MobileIdentityModule {

	abstract public String getListMain();
	abstract public String getListSub();
	abstract public void addAccount(Context context);
	abstract public void accountDetails(Context context, Integer accountid);
	abstract public void resetEverything(Context context);
	abstract public MobileIdentityAccount getAccount(Context context, Integer accountid);
	abstract public ArrayList<MobileIdentityAccount> getAccounts(Context context, Boolean withPKI);

}
