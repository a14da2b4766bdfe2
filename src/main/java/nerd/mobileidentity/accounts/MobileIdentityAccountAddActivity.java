/*
 * Lets the user pick an account type. It reuses the main screen layout, relabels its heading and
 * fills the list with every module the module manager reports. A tap asks the chosen module to add
 * an account, then closes the screen. The cancel menu item closes it without adding anything.
 */
package nerd.mobileidentity.accounts;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Map;

import nerd.mobileidentity.R;
import nerd.mobileidentity.modules.MobileIdentityModule;
import nerd.mobileidentity.modules.MobileIdentityModuleAdapter;
import nerd.mobileidentity.modules.MobileIdentityModuleManager;

public class MobileIdentityAccountAddActivity extends SherlockFragmentActivity {
	/**
	 * Refers to this activity, so the anonymous click listener can pass it to the module and
	 * finish it.
	 */
	private MobileIdentityAccountAddActivity instance;
	private ArrayList<MobileIdentityModule> vModules = new ArrayList<MobileIdentityModule>();
    private MobileIdentityModuleAdapter moduleAdapter = null;
    private ListView wModuleList = null;
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_cancel:
			finish();
			break;
			
		default:
			break;
		} 
		
		// Returns false for every item, including cancel.
		return false;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.account_add, menu);
		return true;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Helper
		this.instance = this;
		
		super.onCreate(savedInstanceState);
		
		// Bind to layout
        setContentView(R.layout.main_v2);
        
        // ActionBar mods
        getSupportActionBar();

        // Adjust text
        TextView intro = (TextView)findViewById(R.id.doLabel);
        // Replaces the heading that main_v2 shows on the main screen with the account-type prompt.
        intro.setText(getString(R.string.choose_account_type ));
        
        // Modules
        // Load modules (or reload)
        MobileIdentityModuleManager cModuleManager = 
        		new MobileIdentityModuleManager(this);
        
        // Construct module list
        Map<String, MobileIdentityModule> modules = cModuleManager.getAllModules();
        
        // The list order follows the iteration order of the map the manager returns.
        for (Map.Entry<String, MobileIdentityModule> entry : modules.entrySet()) {
			vModules.add(entry.getValue());
        }
    
        // Prepare module list
        wModuleList = (ListView)findViewById(R.id.actionList);
        // Rows use the main screen's action row layout; MobileIdentityModuleAdapter decides what
        // each row shows.
        this.moduleAdapter = new MobileIdentityModuleAdapter(this, R.layout.main_action_list_item, vModules);
        wModuleList.setAdapter(this.moduleAdapter);
        moduleAdapter.notifyDataSetChanged();
        
        wModuleList.setDivider(null);
        wModuleList.setDividerHeight(0);
        
        wModuleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Get module information
				MobileIdentityModule selectedModule = (MobileIdentityModule) parent.getAdapter().getItem(position);
				
				// addAccount receives this activity and runs before finish is called, so the
				// chooser closes as soon as that call returns.
				selectedModule.addAccount(instance);
				instance.finish();
			}
        });
    }
}
