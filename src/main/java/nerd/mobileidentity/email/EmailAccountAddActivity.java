/*
 * Form for adding a new email account or editing an existing one. onCreate first reads the
 * optional account ID from the intent, then fills the widgets from that account and wires the two
 * buttons. Continue runs check, which shows one alert for the first problem found, and only if it
 * passes does save write the account and finish, returning the account's ID. Cancel simply
 * finishes.
 */
package nerd.mobileidentity.email;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import nerd.mobileidentity.R;
import nerd.mobileidentity.helpers.Alerts;

public class EmailAccountAddActivity extends SherlockFragmentActivity {
	private View.OnClickListener actionHandler = null;

	private EditText wNameField = null;
	private EditText wEmailField = null;
	private EditText wUserField = null;
	private EditText wPassField = null;
	private EditText wHostField = null;
	private EditText wPortField = null;
	private CheckBox wSSLBox = null;
	private EmailAccount vEmailAccount = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.action_email_add);
        getSupportActionBar();
        
      //Read the intent, then setup the widgets and the actions for the buttons
        handleIntent();
        // Must run after handleIntent, since prefilling the fields depends on vEmailAccount being
        // loaded first.
        prepWidgets();
        prepActionHandling();
    }
    
    private void handleIntent () {
    	if (getIntent() != null) { //retrieve Intent attributes
			Intent i = getIntent();
			if (i.hasExtra("account")) {
				// A missing or non-positive ID leaves vEmailAccount null, so the form acts as an
				// add form and save creates a new record.
				Integer id = i.getIntExtra("account", 0);
				if (id.intValue() > 0) { vEmailAccount = new EmailAccount(EmailAccountAddActivity.this, id); }
				
			}
		}
    	
    }
    
    private void prepWidgets () {
    	//Widget initialization
		wNameField = (EditText) findViewById(R.id.nameField);
		wEmailField = (EditText) findViewById(R.id.emailField);
		wUserField = (EditText) findViewById(R.id.userField);
		wPassField = (EditText) findViewById(R.id.passField);
		wHostField = (EditText) findViewById(R.id.hostField);
		wPortField = (EditText) findViewById(R.id.portField);
		wSSLBox = (CheckBox) findViewById(R.id.sslBox);
    	
		// The password is not prefilled, and check rejects an empty password, so an edit always
		// needs the password typed again.
		if (vEmailAccount != null) { //Prepopulate fields if this is an update request
			wNameField.setText(vEmailAccount.vName);
			wEmailField.setText(vEmailAccount.vEmail);
			wUserField.setText(vEmailAccount.vUser);
			wHostField.setText(vEmailAccount.vHost);
			wPortField.setText("" + vEmailAccount.vPort);
			wSSLBox.setChecked(vEmailAccount.vSSL);
		}
    }
    
    private void prepActionHandling () {
        // onClick event handling
    	actionHandler = new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				switch (v.getId()) {
					case R.id.continueButton:
						if (check()) {
							save();
						}
						break;
					case R.id.cancelButton:
						finish();
						break;
				}
			}
		};
        
        //Continue button
        Button wContinueButton = (Button) findViewById(R.id.continueButton);
        wContinueButton.setOnClickListener(actionHandler);
        //Cancel button
        Button wCancelButton = (Button) findViewById(R.id.cancelButton);
        wCancelButton.setOnClickListener(actionHandler);
    }
    
	private Boolean check () {
		String name = wNameField.getText().toString();
		String email = wEmailField.getText().toString();
		String user = wUserField.getText().toString();
		String pass = wPassField.getText().toString();
		String host = wHostField.getText().toString();
		Integer port = 0;
		// An empty or non-numeric port stays 0 and later fails the port check; for example "abc"
		// gives 0 and shows err_port.
		if (wPortField.getText().length() > 0) try { port = new Integer(wPortField.getText().toString()); } catch (NumberFormatException e) {}
		
		Boolean emailexists = false;
		if (vEmailAccount == null || !vEmailAccount.vEmail.equalsIgnoreCase(email)) {
			// Quotes are doubled so the address stays a single SQL string literal
			EmailAccount existingAccount = new EmailAccount(EmailAccountAddActivity.this, "SELECT * FROM {mytable} WHERE email = '" + email.replace("'", "''") + "'");
			if (existingAccount.hasLoaded()) emailexists = true;
		}
		
		// The checks run in a fixed order and stop at the first failure, so the user sees one
		// alert at a time.
		Boolean b = false;
		if (email.length() == 0) { 
			Alerts.show(this, getString(R.string.err_email)); b = false; }
		else if (emailexists) { 
			Alerts.show(this, getString(R.string.err_email_exists)); b = false; }
		else if (name.length() == 0) { 
			Alerts.show(this, getString(R.string.err_name)); b = false; }
		else if (user.length() == 0) { 
			Alerts.show(this, getString(R.string.err_user)); b = false; }
		else if (pass.length() == 0) { 
			Alerts.show(this, getString(R.string.err_password)); b = false; }
		else if (host.length() == 0) { 
			Alerts.show(this, getString(R.string.err_host)); b = false; }
		else if (port <= 0) { 
			Alerts.show(this, getString(R.string.err_port)); b = false; }
		else {
			b = true;
		}
		
		return b;
	}

	private void save () {		
		// With no loaded account this builds a new one, so save inserts rather than updates.
		if (vEmailAccount == null) { vEmailAccount = new EmailAccount(EmailAccountAddActivity.this); }
		vEmailAccount.vName = wNameField.getText().toString();
		vEmailAccount.vEmail = wEmailField.getText().toString();
		vEmailAccount.vUser = wUserField.getText().toString();
		vEmailAccount.vPass = wPassField.getText().toString();
		vEmailAccount.vHost = wHostField.getText().toString();
		// save is only reached after check returns true, and check has already confirmed that this
		// text parses to a positive number.
		vEmailAccount.vPort = new Integer(wPortField.getText().toString());
		vEmailAccount.vSSL = wSSLBox.isChecked();
		vEmailAccount.save();
		
		Intent myIntent = new Intent();
		// Returns the ID under the same "account" key that handleIntent reads, so a caller can
		// reopen or select the saved account.
		myIntent.putExtra("account", vEmailAccount.getID());
		setResult(RESULT_OK, myIntent);
		finish();
	}
}
