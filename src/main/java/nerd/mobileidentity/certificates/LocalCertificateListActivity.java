/*
 * Lists every stored LocalCertificate through LocalCertificateAdapter. A tap opens
 * LocalCertificateAddActivity's details screen for that id; when the activity was started with a
 * true "returnSelected" extra, a tap instead returns the id to the caller. A long press starts an
 * action mode whose delete item removes the certificate held in cCert and rebuilds the list.
 * onRestart also rebuilds the list, so certificates added or deleted on other screens appear on
 * return.
 */
package nerd.mobileidentity.certificates;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import nerd.mobileidentity.R;

public class LocalCertificateListActivity extends SherlockFragmentActivity {
	private LocalCertificateAdapter accountAdapter = null;
	private ListView wAccountList;
	private Boolean vSelectorMode = false;
	/**
	 * The open action mode, or null. onDestroyActionMode resets it, so a later long press does not
	 * finish a mode that has already ended.
	 */
	private ActionMode cActionMode = null;
	/**
	 * Certificate the action mode acts on, set by the long-press handler before the mode starts.
	 */
	private LocalCertificate cCert = null;
	private ActionMode.Callback cConnectionMenuCallback = new ActionMode.Callback() {			
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.local_certificate_list_item, menu);
	        return true;
		}

		@Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;	         
	    }

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = true;
			
			switch(item.getItemId()) {
				case R.id.menu_delete:
					// The list is reloaded after the delete so the row disappears, then finish
					// closes the action mode.
					if(cCert != null) {
						cCert.delete();
						reloadListData();
						mode.finish();
					}
					break;
				default:
					result = false;
			}
			
			return result;
		}
		
	    public void onDestroyActionMode(ActionMode mode) {
	    	cActionMode = null;
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_account_list);
		getSupportActionBar();
		
		handleIntent();
		prepWidgets();
		prepClickHandlers();
	}
	
	public void onRestart() {
		reloadListData();
		super.onRestart();
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	    	// Opens the add screen without an id, so it starts in import mode; the method returns
	    	// false for every item.
	    	case R.id.menu_new_email_account:
	    		Intent myIntent = new Intent();
				myIntent.setClass(this, LocalCertificateAddActivity.class);
				startActivity(myIntent);
	    		break;
	    }
	    
	    return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.email_account_list, menu);
	    return true;
	}
	
	private void reloadListData() {
		ArrayList<LocalCertificate> dataList = new ArrayList<LocalCertificate>();
		
		// A throwaway LocalCertificate serves only to query the table, and a new adapter is built
		// each time over the fresh list.
		LocalCertificate list = new LocalCertificate(this);
		dataList = list.getList(this);
		
		accountAdapter = new LocalCertificateAdapter(this, R.layout.local_certificate_list_item, dataList);
	    wAccountList.setAdapter(accountAdapter);
	    accountAdapter.notifyDataSetChanged();
	}
	
	private void handleIntent() {
		if(this.getIntent() != null) {
			Intent myIntent = getIntent();
			
			if(myIntent.hasExtra("returnSelected") && myIntent.getBooleanExtra("returnSelected", false)) {
				vSelectorMode = true;
			}
		}
	}
	
	private void prepWidgets() {
		wAccountList = (ListView)this.findViewById(R.id.accountList);
		wAccountList.setTextFilterEnabled(true);
		
		reloadListData();
	}
	
	private void prepClickHandlers() {
		wAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					LocalCertificate selectedAccount = (LocalCertificate) parent.getAdapter().getItem(position);

					if(vSelectorMode) {
						finishWithAccount(selectedAccount);
					}
					else {
						accountDetails(selectedAccount);
					}
				}
			}
		);

		wAccountList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Any action mode still open is finished first, so only one is active and cCert
				// matches the visible mode.
				if (cActionMode != null) {
					cActionMode.finish();
		        }
				
				cCert = (LocalCertificate) parent.getAdapter().getItem(position);
				cActionMode = LocalCertificateListActivity.this.startActionMode(cConnectionMenuCallback);
				view.setSelected(true);
				return true;
			}
		});
	}

	private void finishWithAccount(LocalCertificate account) {
		Intent myIntent = new Intent();
		// The caller receives the selected certificate's id in the "id" extra with RESULT_OK.
		myIntent.putExtra("id", account.getID());
		setResult(Activity.RESULT_OK, myIntent);
		finish();
	}
	
	private void accountDetails(LocalCertificate account) {
		Intent myIntent = new Intent();
		myIntent.setClass(this, LocalCertificateAddActivity.class);
		myIntent.putExtra("id", account.getID());
		startActivity(myIntent);
	}
}
