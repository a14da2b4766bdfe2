/*
 * Shows a full-screen prompt for a PIN or password and hands the typed text back to the launching
 * activity as the "pin" extra. onCreate runs four steps in a fixed order: set the layout, read the
 * launch intent, adjust the widgets, then wire the buttons. The intent must be read before
 * prepWidgets, because the widget changes depend on vMode. Continue returns RESULT_OK only after
 * the length check passes, and Cancel returns RESULT_CANCELED; both close the screen.
 */
package nerd.mobileidentity.actions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import nerd.mobileidentity.R;
import nerd.mobileidentity.helpers.Alerts;

public class ActionPinEntryActivity extends Activity {
	
	// Action Pin Entry Activity
	private ActionPinEntryActivity instance;
	/**
	 * One listener serves both buttons and tells them apart by view id.
	 */
	View.OnClickListener actionHandler = null;
	
	private TextView wPinEntryIntro = null;
	private TextView wPinEditLabel = null;
	private EditText wPinBox = null;
	private CheckBox wPinGenerate = null;
	
	/**
	 * Only one mode can apply; when several extras are present, the one checked last in
	 * handleIntent wins.
	 */
	private int vMode = 0; // 0: EnterPIN, 1: NewPIN, 2: Enter Password 3: custom
	private String vCustomTitle = "";
	private String vCustomLabel = "PIN:";
	/**
	 * Used by pinCheck; stays 6 unless the intent carries a "minLength" extra.
	 */
	private Integer vMinLength = 6;
	
	public void onCreate(Bundle savedInstanceState) {
    	
        // The anonymous click listener calls back into the activity through this reference.
        instance = this;

		// Parent init
        super.onCreate(savedInstanceState);

        // Prepare pin entry screen
        setContentView(R.layout.action_pin_entry);

        // Handle intent
        handleIntent();
        
    	// Prep Widgets
		prepWidgets();

		// Init actions
		prepActionHandling();
		
	}
	
	/**
	 * Extras are checked in a fixed order, so later ones overwrite vMode: newPin=true and
	 * passwordMode=true gives mode 2, and adding customTitle as well gives mode 3.
	 */
	private void handleIntent() {

		// Check for valid intent
		if (getIntent() != null) {
			Intent myIntent = getIntent();
		    // Determine mode
		    if(myIntent.hasExtra("newPin") ? myIntent.getBooleanExtra("newPin", false) : false) {vMode = 1;}
		    if(myIntent.hasExtra("passwordMode") ? myIntent.getBooleanExtra("passwordMode", false) : false) {vMode = 2;}
		    // Any customTitle extra forces mode 3, whatever the boolean flags say; customLabel
		    // changes only the label text, not the mode.
		    if(myIntent.hasExtra("customTitle")) {vCustomTitle = myIntent.getStringExtra("customTitle");vMode = 3;};
		    if(myIntent.hasExtra("customLabel")) {vCustomLabel = myIntent.getStringExtra("customLabel");};
		    // If the extra is present but not an int, getIntExtra falls back to 6.
		    if(myIntent.hasExtra("minLength")) {vMinLength = myIntent.getIntExtra("minLength", 6);};
		}
		
	}
	
	private void prepWidgets() {
		
    	// Prepare generic widgets
        wPinEntryIntro = (TextView)findViewById(R.id.pinEntryIntro);
        wPinEditLabel = (TextView)findViewById(R.id.pinEditLabel);
        wPinBox = (EditText)findViewById(R.id.pinEdit);
        wPinGenerate = (CheckBox)findViewById(R.id.pinGenerate);
        
        // Custom GUI tweaks depending on mode
        if (vMode!=1) {wPinGenerate.setVisibility(View.GONE);}
        // Mode 1 sets no intro text, so it keeps whatever text the layout defines.
        if (vMode==0) {wPinEntryIntro.setText(this.getString(R.string.type_your_pin_to_continue));}
        else if (vMode==2) {wPinEntryIntro.setText(this.getString(R.string.enter_your_password_to_continue));}
        else if (vMode==3) {wPinEntryIntro.setText(vCustomTitle);}
        
        //Custom label
        wPinEditLabel.setText(vCustomLabel);
		
	}
	
	private void prepActionHandling() {

		// OnClick Handler for Actions
		actionHandler = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				  	case R.id.pinContinueButton:
				  		// When the check fails, the screen stays open after the alert so the user
				  		// can retry.
				  		if (instance.pinCheck()) {
				  			instance.pinEntered();
				  		}
						break;
				  	case R.id.pinCancelButton:
				  		instance.pinCanceled();
						break;
				}
			}
		};

		// Register button actions
		Button pinContinueButton = (Button)findViewById(R.id.pinContinueButton);
		pinContinueButton.setOnClickListener(actionHandler);
		Button pinCancelButton = (Button)findViewById(R.id.pinCancelButton);
		pinCancelButton.setOnClickListener(actionHandler);

	}
	
	private void pinCanceled()
	{
		
    	// Prep response
    	Intent intent = new Intent();
    	// The result has to be set before finish() so the caller receives it.
    	setResult(Activity.RESULT_CANCELED, intent);
 
    	// End activity
    	finish();

	}
	
	private void pinEntered()
	{
	
    	// Prep response
    	Intent intent = new Intent();
    	// When generation is requested, an empty string is returned in place of the typed text,
    	// whatever the box holds.
    	if (wPinGenerate.isChecked()) {
    		intent.putExtra("pin", "");
    	} else {
    		intent.putExtra("pin", wPinBox.getText().toString());
    	}
    	setResult(Activity.RESULT_OK, intent);
 
    	// End activity
    	finish();

	}
	
	/**
	 * The check passes if the text is at least vMinLength long or the generate box is ticked. With
	 * minLength 6, "12345" (5 chars) raises the short-PIN alert and returns false, while "123456"
	 * passes.
	 */
	private boolean pinCheck() {
		
		// Check for correct pin length unless the user asked for a generated PIN
		if ((wPinBox.getText().toString().length() >= vMinLength) || wPinGenerate.isChecked()) {
				
			// Return valid
			return true;
			
		} else {
			
			// Return invalid
			Alerts.show(this, this.getString(R.string.short_pin));
			return false;
			
		}
		
	}

}
