/*
 * Main screen. It builds a fixed list of seven PKI actions, each tagged with an integer ID, and
 * shows them through MobileIdentityActionAdapter. A tap switches on that ID to start the matching
 * activity. The options menu opens the account, certificate, email account and about screens.
 * Every PKI action screen and the certificate list receive the boolean extra "internalRequest" set
 * to true; the account, email account and about screens get no extras.
 */
package nerd.mobileidentity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import nerd.mobileidentity.accounts.MobileIdentityAccountListActivity;
import nerd.mobileidentity.certificates.LocalCertificateListActivity;
import nerd.mobileidentity.email.EmailAccountListActivity;
import nerd.mobileidentity.modules.MobileIdentityModuleManager;
import nerd.mobileidentity.pki.actions.PKICMSCreateActivity;
import nerd.mobileidentity.pki.actions.PKICMSParseActivity;
import nerd.mobileidentity.pki.actions.PKISMIMECreateActivity;
import nerd.mobileidentity.pki.actions.PKISMIMEParseActivity;
import nerd.mobileidentity.pki.actions.PKISignActivity;
import nerd.mobileidentity.pki.actions.PKISignPdfActivity;
import nerd.mobileidentity.pki.actions.PKIVerifyActivity;

/**
 * MobileIdentity - Main Activity
 */
public class MobileIdentityActivity extends SherlockFragmentActivity {
	/**
	 * Public self-reference, assigned at the start of onCreate, before super.onCreate runs.
	 */
	public  MobileIdentityActivity instance;
	
	/**
	 * These IDs, not list positions, drive the click dispatch, so reordering vActions does not
	 * change which activity a row opens. Each value must stay unique and match a case in the item
	 * click switch.
	 */
	static final int ACTION_SIGN_PDF           = 1;
	static final int ACTION_SEND_SMIME         = 2;
	static final int ACTION_READ_SMIME         = 3;
	static final int ACTION_CREATE_CMS         = 4;
	static final int ACTION_READ_CMS           = 5;
	static final int ACTION_SIGN_FILE          = 6;
	static final int ACTION_VERIFY_SIGNATURE   = 7;
	
	/**
	 * Filled once in onCreate; the adapter works on this same list, so any later change needs
	 * notifyDataSetChanged.
	 */
	private ArrayList<MobileIdentityAction> vActions = new ArrayList<MobileIdentityAction>();
    private MobileIdentityActionAdapter actionAdapter = null;
    private ListView wActionList = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item starts another activity; the method returns false in every case,
		// including the handled ones.
		switch (item.getItemId()) {
		case R.id.menu_accounts:
			listAccounts();
			break;
			
		case R.id.menu_certificates:
			callListCertificates();
			break;			
		
		case R.id.menu_email_accounts:
			listEmailAccounts();
			break;
			
		case R.id.menu_about:
			aboutActivity();
			
		default:
			break;
		} 
		
		return false;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the inflated menu be shown.
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Helper
		this.instance = this;
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main_v2);
        
        // Construct action list
        vActions.add(new MobileIdentityAction(ACTION_SIGN_PDF, getString(R.string.action_sign_a_pdf), getString(R.string.action_sign_a_pdf_info)));
        vActions.add(new MobileIdentityAction(ACTION_SEND_SMIME, getString(R.string.action_send_smime_email), getString(R.string.action_send_smime_email_info)));
        vActions.add(new MobileIdentityAction(ACTION_READ_SMIME, getString(R.string.action_parse_smime_email), getString(R.string.action_parse_smime_email_info)));
        vActions.add(new MobileIdentityAction(ACTION_CREATE_CMS, getString(R.string.action_create_envelope), getString(R.string.action_create_envelope_info)));
        vActions.add(new MobileIdentityAction(ACTION_READ_CMS, getString(R.string.action_parse_envelope), getString(R.string.action_parse_envelope_info)));
        vActions.add(new MobileIdentityAction(ACTION_SIGN_FILE, getString(R.string.action_sign_file), getString(R.string.action_sign_file_info)));
        vActions.add(new MobileIdentityAction(ACTION_VERIFY_SIGNATURE, getString(R.string.action_verify_signature), getString(R.string.action_verify_signature_info)));
        
        // Action bar
        getSupportActionBar();
        
        // Load modules (or reload)
        new MobileIdentityModuleManager(this);
        
        // Prepare action list
        wActionList = (ListView)findViewById(R.id.actionList);
        // The adapter's getView inflates main_action_list_item itself, so this resource ID only
        // feeds ArrayAdapter's base behaviour.
        this.actionAdapter = new MobileIdentityActionAdapter(this, R.layout.main_action_list_item, vActions);
        wActionList.setAdapter(this.actionAdapter);
        actionAdapter.notifyDataSetChanged();
        
        // A null divider with height 0 removes the separators, so rows sit directly against each
        // other.
        wActionList.setDivider(null);
        wActionList.setDividerHeight(0);
        
        wActionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Get action information
				MobileIdentityAction selectedAction = (MobileIdentityAction) parent.getAdapter().getItem(position);
				
				// getID returns an Integer that is unboxed for the switch. For example, tapping
				// the row holding ID 2 (ACTION_SEND_SMIME) calls callCreateSMIMEActivity. An ID
				// with no case falls to default and nothing starts.
				switch( selectedAction.getID() ) {
				case ACTION_SIGN_PDF:
					callSignPdfActivity();
					break;
					
				case ACTION_SEND_SMIME:
					callCreateSMIMEActivity();
					break;
					
				case ACTION_READ_SMIME:
					callParseSMIMEActivity();
					break;
					
				case ACTION_CREATE_CMS:
					callCreateEnvelopeActivity();
					break;
					
				case ACTION_READ_CMS:
					callParseEnvelopeActivity();
					break;
					
				case ACTION_SIGN_FILE:
					callSignActivity();
					break;
					
				case ACTION_VERIFY_SIGNATURE:
					callVerifyActivity();
					break;
					
				default:
					break;
				}
			}
        });
	}
	
	/**
	 * Load and populate the about activity
	 */
	private void aboutActivity() {
		// The explicit class target starts only this app's about screen, and no extras are sent.
		Intent myIntent = new Intent();
		myIntent.setClass(this,  MobileIdentityAbout.class);
		startActivity(myIntent);
	}
	
	/**
	 * Start activity to list local certificates
	 */
	private void callListCertificates() {
		Intent myIntent = new Intent();
		myIntent.setClass(this,  LocalCertificateListActivity.class);
		// The flag travels as a boolean extra keyed "internalRequest", so a receiver must read it
		// under this exact key.
		myIntent.putExtra("internalRequest", true);
		startActivity(myIntent);
	}
	
	/**
	 * Start Activity to list and manage user accounts
	 */
	private void listAccounts() {
		Intent myIntent = new Intent();
		myIntent.setClass(this,  MobileIdentityAccountListActivity.class);
		startActivity(myIntent);
	}
	
	/**
	 * Start activity to show a list of email accounts
	 */
	private void listEmailAccounts() {
		Intent myIntent = new Intent();
		myIntent.setClass(this,  EmailAccountListActivity.class);
		startActivity(myIntent);
	}
	
	/**
	 * Start a new activity to sign some pdf
	 */
	private void callSignPdfActivity() {
		Intent myIntent = new Intent();
		myIntent.setClass(this,  PKISignPdfActivity.class);
		myIntent.putExtra("internalRequest", true);
		startActivity(myIntent);
	}
	
	/**
	 * Start a new activity to sign some generic file
	 */
	private void callSignActivity() {
		Intent myIntent = new Intent();
		myIntent.setClass(this,  PKISignActivity.class);
		myIntent.putExtra("internalRequest", true);
		startActivity(myIntent);
	}
	
	/**
	 * Start a new activity to verify signature of generic file
	 */
	private void callVerifyActivity() {
		Intent myIntent = new Intent();
		myIntent.setClass(this,  PKIVerifyActivity.class);
		myIntent.putExtra("internalRequest", true);
		startActivity(myIntent);
	}
	
	/**
	 * Start a new activity to create S/MIME message
	 */
	private void callCreateSMIMEActivity() {
		Intent myIntent = new Intent();
		myIntent.setClass(this,  PKISMIMECreateActivity.class);
		myIntent.putExtra("internalRequest", true);
		startActivity(myIntent);
	}
	
	/**
	 * Start a new activity to parse S/MIME message
	 */
	private void callParseSMIMEActivity() {
		Intent myIntent = new Intent();
		myIntent.setClass(this,  PKISMIMEParseActivity.class);
		myIntent.putExtra("internalRequest", true);
		startActivity(myIntent);
	}
	
	/**
	 * Start a new activity to create signed or encrypted file
	 */
	private void callCreateEnvelopeActivity() {
		Intent myIntent = new Intent();
		myIntent.setClass(this,  PKICMSCreateActivity.class);
		myIntent.putExtra("internalRequest", true);
		startActivity(myIntent);
	}
	
	/**
	 * Start a new activity to parse CMS file
	 */
	private void callParseEnvelopeActivity() {
		Intent myIntent = new Intent();
		myIntent.setClass(this,  PKICMSParseActivity.class);
		myIntent.putExtra("internalRequest", true);
		startActivity(myIntent);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only request code 1 is handled, and only a RESULT_OK result shows the short toast; any
		// other code or result is ignored.
		switch( requestCode ) {
		case 1:
			if( resultCode == RESULT_OK ) {
				// Request accepted
				Toast.makeText(getApplicationContext(), "got signature!", Toast.LENGTH_SHORT).show();
			}
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected void onStop() {
		// Only defers to the superclass; nothing is saved or released here.
		super.onStop();
	}
}
