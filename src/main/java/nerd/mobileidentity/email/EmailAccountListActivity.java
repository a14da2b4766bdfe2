package nerd.mobileidentity.email;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import nerd.mobileidentity.R;

/**
 * Lists the stored accounts. With a true "returnSelected" extra it acts as a picker and returns
 * the tapped account; otherwise a tap opens the account for editing.
 */
public class EmailAccountListActivity extends SherlockFragmentActivity {
	private EmailAccountAdapter accountAdapter = null;
	private ListView wAccountList;
	private Boolean vSelectorMode = false;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.action_account_list);
        getSupportActionBar();
        
        handleIntent();
    	prepWidgets();
        prepClickHandlers();
    }
    
    // This is called when one of the sub-activities returns back to this one.
    // Reload the list so that the data is always fresh and up-to-date.
    @Override
    public void onRestart () {
		// This runs when coming back from the add/edit screen, so new or changed accounts show up.
		reloadListData();
		super.onRestart();
	}
    
    @Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_new_email_account:		//Goto New Email Account Screen
				Intent myIntent = new Intent();
	    		myIntent.setClass(this, EmailAccountAddActivity.class);
	            startActivity(myIntent);
				break;
		}
		return false;
	}
    
    @Override
	public boolean onCreateOptionsMenu (Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.email_account_list, menu);
	    return true;
	} 

    /* Here we need to reload the list data from the database.
     *  getListMain and getListSub provide us with all of the 
     *  data needed to draw the list.
     */
	private void reloadListData () {
		// The adapter is rebuilt from a fresh query on every reload rather than updated in place.
		ArrayList<Integer> IDs = new ArrayList<Integer>();
    	
    	// This empty instance is used only to run the query; getList returns separate objects.
    	EmailAccount list = new EmailAccount(EmailAccountListActivity.this);
    	ArrayList<EmailAccount> dataList = new ArrayList<EmailAccount>();
    	dataList = list.getList(EmailAccountListActivity.this);
		// Now that we have the list of data, we're able to load it up into Android's "ListView" and display it.
        accountAdapter = new EmailAccountAdapter(this, R.layout.email_account_list_item, dataList);
        wAccountList.setAdapter(accountAdapter);
        accountAdapter.notifyDataSetChanged();
	}
	
	private void handleIntent () {
		if (getIntent() != null) { //retrieve Intent attributes
			Intent myIntent = getIntent();
			if (myIntent.hasExtra("returnSelected") && myIntent.getBooleanExtra("returnSelected", false)) {
				vSelectorMode = true;
			}
		}
	}
    
    private void prepWidgets () {
    	wAccountList = (ListView) findViewById(R.id.accountList);
        wAccountList.setTextFilterEnabled(true);
        
        // wAccountList must be assigned first, because reloadListData sets its adapter.
        reloadListData();
    }
    
    private void prepClickHandlers () {
    	// onClick event handling
        wAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
            	// The adapter is always an EmailAccountAdapter, so each item is an EmailAccount.
            	EmailAccount selectedAccount = (EmailAccount) parent.getAdapter().getItem(position);
            	if (vSelectorMode) {
            		finishWithAccount(selectedAccount);
            	} else {
            		accountDetails(selectedAccount);
            	}            	
            }
        });
    }
    
    private void finishWithAccount (EmailAccount account) {
    	Intent myIntent = new Intent();
		// The ID goes under "account", the same key EmailAccountAddActivity returns, so callers
		// read either result the same way.
		myIntent.putExtra("account", account.getID());
		setResult(RESULT_OK, myIntent);
		finish();
    }
    
    private void accountDetails (EmailAccount account) {
    	Intent myIntent = new Intent();
		myIntent.setClass(EmailAccountListActivity.this, EmailAccountAddActivity.class);
        // A positive ID makes EmailAccountAddActivity load the account for editing instead of
        // creating a new one.
        myIntent.putExtra("account", account.getID());
        startActivity(myIntent);
    }
}
