package nerd.mobileidentity.accounts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Map;

import nerd.mobileidentity.R;
import nerd.mobileidentity.modules.MobileIdentityModule;
import nerd.mobileidentity.modules.MobileIdentityModuleManager;
import nerd.mobileidentity.modules.spi.SPIModule;

/**
 * Lists accounts from all modules. In selector mode a tap returns the chosen account to the caller
 * instead of opening its details.
 */
public class MobileIdentityAccountListActivity extends SherlockFragmentActivity {
	
    private ListView wAccountList;
    private Button wAddAccount;

    private MobileIdentityAccountAdapter accountAdapter = null;
    private View.OnClickListener actionHandler = null;

    /**
     * Both flags come from the launching intent and stay false when its extras are absent.
     */
    private Boolean vSelectorMode = false;
    private Boolean vFilterWithPKI = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// Bind to layout
        setContentView(R.layout.action_account_list);

        // Check if we need to switch to SELECTOR MODE
        handleIntent();
        
        // Prepare widgets
        prepWidgets();

        // Let's handle button clicks
        prepClickHandlers();

        // By now handleIntent has set the PKI filter and prepWidgets has bound the views. This
        // load and the click handlers both depend on that.
        reloadListData();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_account:
            Intent myIntent = new Intent();
            myIntent.setClass(this,  MobileIdentityAccountAddActivity.class);
            startActivity(myIntent);
			break;
			
		default:
			break;
		} 
		
		return false;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.account_list, menu);
		return true;
	}
    
    /**
     * When we get back, let's do some magic with the list!
     */
    public void onRestart() {
        // Reload data
        reloadListData();

        // Reloading on restart picks up accounts added or changed in activities started from here.
        super.onRestart();
    }

    /**
	 * Load (or REloads) data into account array list
     */
    private void reloadListData() {
        // Load accounts from Modules
    	ArrayList<MobileIdentityAccount> dataList = new ArrayList<MobileIdentityAccount>(); 
        Map<String, MobileIdentityModule> modules = 
        		MobileIdentityModuleManager.getInstance(this).getAllModules();
        
        for (Map.Entry<String, MobileIdentityModule> entry : modules.entrySet()) {
        	ArrayList<MobileIdentityAccount> accounts = entry.getValue().getAccounts(this, vFilterWithPKI);
        	
        	if( accounts != null && accounts.size() > 0 ) {
        		dataList.addAll(accounts);
        	}
        }
        
        // A new adapter is built on every reload rather than refreshing the old one.
        this.accountAdapter = new MobileIdentityAccountAdapter(this, R.layout.action_account_list_item, dataList);
        this.wAccountList.setAdapter(this.accountAdapter);
        
        this.accountAdapter.notifyDataSetChanged();
    }
	
	/**
	 * Handle intent passed to activity
	 */
	private void handleIntent() {
		if( getIntent() != null ) {
			Intent myIntent = getIntent();
			// returnSelected can only switch selector mode on; a false value leaves the default.
			if (myIntent.hasExtra("returnSelected")) {
				if( myIntent.getBooleanExtra("returnSelected", false) == true ) {
					vSelectorMode = true;
				}
			}
			
			if( myIntent.hasExtra("filterWithPKI")) {
				// Without this extra, all accounts are listed, not only those with PKI.
				vFilterWithPKI = myIntent.getBooleanExtra("filterWithPKI", false);
			}
		}
	}
	
	/**
	 * Make a connection between widgets and variables
	 */
	private void prepWidgets() {
		// Prepare widgets
		this.wAddAccount = (Button)findViewById(R.id.spiAddAccount);
		this.wAccountList = (ListView)findViewById(R.id.accountList);
		
        this.wAccountList.setTextFilterEnabled(true);
        reloadListData();
	}
	
	/**
	 * Set some click / button handlers
	 */
	private void prepClickHandlers() {
		// Click Handler: ListView
		this.wAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Get selected element
            	MobileIdentityAccount thisAccount = (MobileIdentityAccount) parent.getAdapter().getItem(position);
            	
            	// Detect in what mode we are, and run the client appropriately 
            	if( vSelectorMode ) {
            		// We're expected to return selected account
            		finishWithAccount(thisAccount);
            	} else {
            		// Not in selector mode - run local details window
            		accountDetails( thisAccount );
            	}
            }
        });
        
		// Click Handler: BUTTONS (General for Activity)
		this.actionHandler = new View.OnClickListener () {
			public void onClick (View v) {
				// Perform action on clicks
				switch( v.getId() ) {
				 case R.id.spiAddAccount:
					 addAccount();
				    break;

				 default:
					 break;
				}
			}  
		};
		
		// Bind click on all buttons we got
		this.wAddAccount.setOnClickListener( 		actionHandler );
	}
	
	/**
	 * Start the account addition process :)
	 */
	private void addAccount() {
		// Uses SPIModule's static instance, so this button always adds an SPI account. The menu
		// item instead opens the module picker.
		SPIModule.instance.addAccount(this);
	}

    /**
     * Finish activity with selected account
     * 
     * Supporting selector mode
     */
    private void finishWithAccount(MobileIdentityAccount vAcc) {
    	// Prepare data and exit w/ result :)
    	Intent myIntent = new Intent();
    	// The caller receives the module code and account ID, the same pair accountDetails uses to
    	// reach the owning module.
    	myIntent.putExtra("module", vAcc.getModule());
    	myIntent.putExtra("account", vAcc.getID());
    	setResult(RESULT_OK, myIntent);
    	finish();
    }
	
    /**
     * Display account details (and manage actions)
     * 
     */
    private void accountDetails(MobileIdentityAccount vAcc) {
    	// Relies on the manager's static instance already existing. Details are shown by the
    	// account's own module.
    	MobileIdentityModuleManager.instance.getModule(vAcc.getModule()).accountDetails(this, vAcc.getID());
    }
}
