/*
 * Shows a PIN or password prompt as a dialog over an existing activity and reports the outcome
 * through an ActionPinEntryDialogHandler. The dialog is built and shown inside the constructor, so
 * creating the object displays it. The Continue button passes on any non-empty text, while the
 * Cancel button, Back or an outside touch end in onPinEntryCancel. The String constructors chain
 * down to the boolean one and then overwrite the intro and label texts.
 */
package nerd.mobileidentity.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import nerd.mobileidentity.R;

public class ActionPinEntryDialog {
	
	// Action Pin Entry Dialog
	private Context cContext = null;
	/**
	 * Receives every outcome; each path below ends in exactly one handler call.
	 */
	private ActionPinEntryDialogHandler cHandler = null;
	View.OnClickListener actionHandler = null;
	
	private TextView wPinEntryIntro = null;
	private TextView wPinLabel = null;
	private EditText wPinBox = null;
	private CheckBox wPinGenerate = null;
	private Button wPinOK = null;
	private Button wPinCancel = null;
	private View vWorkingDialogView;
	private AlertDialog.Builder vWorkingDialogBuilder;
	private AlertDialog vWorkingDialog;
	
	/**
	 * The dialog is visible once this returns, and button handlers are attached right after
	 * show().
	 */
	public ActionPinEntryDialog(Activity context, ActionPinEntryDialogHandler handler, Boolean passwordMode) {
		
        // Init defaults
		cContext = context;
		cHandler = handler;
        
        // Prepare pin entry dialog
		final LayoutInflater vWorkingInflater = (LayoutInflater) cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vWorkingDialogView = vWorkingInflater.inflate(R.layout.action_pin_entry_dialog, null);
		vWorkingDialogBuilder = new AlertDialog.Builder(cContext);
        
    	// Prepare generic widgets
        wPinEntryIntro = (TextView)vWorkingDialogView.findViewById(R.id.pinEntryIntro);
        wPinLabel = (TextView)vWorkingDialogView.findViewById(R.id.pinEditLabel);
        wPinBox = (EditText)vWorkingDialogView.findViewById(R.id.pinEdit);
        wPinGenerate = (CheckBox)vWorkingDialogView.findViewById(R.id.pinGenerate);
        wPinOK = (Button)vWorkingDialogView.findViewById(R.id.pinContinueButton);
        wPinCancel = (Button)vWorkingDialogView.findViewById(R.id.pinCancelButton);
        // The generate option is never offered in this dialog.
        wPinGenerate.setVisibility(View.GONE);
        if (passwordMode) {wPinEntryIntro.setText(context.getString(R.string.enter_your_password_to_continue));}
        else {wPinEntryIntro.setText(context.getString(R.string.type_your_pin_to_continue));}
        
        // Configure dialog
        vWorkingDialogBuilder.setView(vWorkingDialogView);
        // Back or a touch outside the dialog counts as Cancel.
        vWorkingDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	public void onCancel(DialogInterface dialog) {
        		cHandler.onPinEntryCancel();
        	}
        });
        // show() both creates and displays the dialog; the returned instance is kept so done() can
        // dismiss it.
        vWorkingDialog = vWorkingDialogBuilder.show();
		
		// Init actions
		prepActionHandling();
		
	}
	
	/**
	 * Chains to the welcome-message constructor, then replaces the default "PIN" label on the
	 * already shown dialog.
	 */
	public ActionPinEntryDialog(Activity context, ActionPinEntryDialogHandler handler, String welcomeMessage, String label) {
		this(context, handler, welcomeMessage);
		wPinLabel.setText(label);
	}
	
	public ActionPinEntryDialog(Activity context, ActionPinEntryDialogHandler handler, String welcomeMessage) {
		// The password intro set by passwordMode=true is immediately replaced by the caller's
		// message.
		this(context, handler, true);
		wPinEntryIntro.setText(welcomeMessage);
	}
	
	private void prepActionHandling() {

		// OnClick Handler for Actions
		actionHandler = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				  	case R.id.pinContinueButton:
				  		// Empty input is ignored without any message, and the dialog stays open.
				  		if (pinCheck()) {
				  			pinEntered();
				  		}
						break;
				  	case R.id.pinCancelButton:
				  		pinCanceled();
						break;
				}
			}
		};

		// Register button actions
		wPinOK.setOnClickListener(actionHandler);
		wPinCancel.setOnClickListener(actionHandler);

	}
	
	/**
	 * The dialog is dismissed first; the text is still readable afterwards because the view object
	 * is kept.
	 */
	private void pinEntered()
	{
	
    	// Close dialog
    	done();

    	// Trigger custom handler
    	cHandler.onPinEntry(wPinBox.getText().toString());

	}
	
	private void pinCanceled()
	{
		
	    // Close dialog
    	done();
    	
    	// Trigger handler for cancel event
    	cHandler.onPinEntryCancel();

	}
	
	/**
	 * Unlike the activity, there is no minimum length here: any single character passes.
	 */
	private boolean pinCheck() {
		
		// Check that a pin was entered
		if (wPinBox.getText().toString().length() != 0) {
				
			// Return valid pin
			return true;
			
		} else {
			
			// Return invalid pin
			return false;
			
		}
		
	}

	/**
	 * Public, so callers can close the dialog themselves; dismiss() does not fire the cancel
	 * listener, so no onPinEntryCancel follows.
	 */
	public void done() {
		vWorkingDialog.dismiss();
	}
	
}
