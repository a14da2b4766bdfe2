/*
 * Shows a modal progress dialog with a title, a step line, an operation line and a progress bar
 * that advances by increments. The builder marks the dialog not cancelable, so Back never closes
 * it; when cancelling is allowed, Back only reveals the cancel button. Pressing that button calls
 * the handler but does not dismiss the dialog, so the handler, or whoever owns the dialog, must
 * call done(). Callers typically call setSteps once, call update as work proceeds, and finish with
 * done().
 */
package nerd.mobileidentity.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import nerd.mobileidentity.R;

public class ActionProgressDialog {
	
	// Action Progress Dialog
	private Activity cContext = null;
	private ActionProgressDialogHandler cHandler = null;
	/**
	 * Decides whether a Back press reveals the cancel button; the constructor sets it to true.
	 */
	private boolean vCancelable = false;
	
	private ProgressBar wProgressBar = null;
	private TextView wActionTitle = null;
	private TextView wActionStep = null;
	private TextView wActionOperation = null;
	private Button wCancelButton = null;
	
	/**
	 * True from show() until done().
	 */
	public Boolean isVisible = false;
	private View vWorkingDialogView;
	private AlertDialog.Builder vWorkingDialogBuilder;
	private AlertDialog vWorkingDialog;
	
	public ActionProgressDialog(Activity context, ActionProgressDialogHandler handler, String action, Boolean show) {
		
        // Init defaults
		cContext = context;
		cHandler = handler;
		vCancelable = true;
		
        // Prepare dialog
		final LayoutInflater vWorkingInflater = (LayoutInflater) cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vWorkingDialogView = vWorkingInflater.inflate(R.layout.action_progress_dialog, null);
		vWorkingDialogBuilder = new AlertDialog.Builder(cContext);
        
		// Fetch widgets
        wActionTitle = (TextView)vWorkingDialogView.findViewById(R.id.actionTitle);
        wActionTitle.setText(action);
        wActionStep = (TextView)vWorkingDialogView.findViewById(R.id.actionStep);
        wActionOperation = (TextView)vWorkingDialogView.findViewById(R.id.actionOperation);
        wProgressBar = (ProgressBar)vWorkingDialogView.findViewById(R.id.actionProgress);
		wCancelButton = (Button)vWorkingDialogView.findViewById(R.id.actionCancelButton);
		
		// OnClick Handler for Actions
		View.OnClickListener actionHandler = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				  	case R.id.actionCancelButton:
				  		// The dialog stays open here; closing it is left to the handler.
				  		onCancel();
						break;
				}
			}
		};

		// Register onclick button actions
		wCancelButton.setOnClickListener(actionHandler);
        
        // Configure dialog
        vWorkingDialogBuilder.setView(vWorkingDialogView);
		// Stops Back and outside touches from dismissing the dialog; the key listener in show()
		// handles Back instead.
		vWorkingDialogBuilder.setCancelable(false);
		
	      // Show or not to show
	      if (show) {show();}
		
	}
	
	public ActionProgressDialog(Activity context, ActionProgressDialogHandler handler, String action) {
		this(context, handler, action, true);
	}
	
	private void onCancel()
	{
    	
    	// Fire programatic handler
    	cHandler.onActionProgressCancel();

	}
	
	public void show() {
		
		// Enable visible flag
		isVisible = true;
		
		// Show dialog
        vWorkingDialog = vWorkingDialogBuilder.show();
		// The key listener goes on the dialog instance created by show(), so it is attached anew
		// on every show() call.
		vWorkingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        // Back never closes the dialog; if cancelling is allowed, it only makes the cancel
		        // button visible. Returning false leaves the key for normal handling, which does
		        // nothing because the dialog is not cancelable.
		        if (keyCode == KeyEvent.KEYCODE_BACK && vCancelable) {
		        	wCancelButton.setVisibility(View.VISIBLE);
		        }
		        return false; // pass on to be processed as normal
		    }
		});
		
	}
	
	/**
	 * Passing false hides the button at once. Passing true does not show the button again; it
	 * reappears on the next Back press.
	 */
	public void setCancelable(Boolean state) {
		
		// Update flag
		vCancelable = state;

		// Apply change
		if (!vCancelable) {wCancelButton.setVisibility(View.GONE);}
		
	}
	
	/**
	 * Sets the bar maximum; update amounts count toward this total.
	 */
	public void setSteps(Integer steps) {
		wProgressBar.setMax(steps);
	}
	
	/**
	 * Sets the operation line, then the step line, then adds progressAmount to the bar.
	 */
	public void update(Integer progressAmount, String step, String operation) {

    	// Apply update
		updateOperation(operation);
		updateStep(step);
		updateProgress(progressAmount);

	}

	/**
	 * Leaves the operation line as it was.
	 */
	public void update(Integer progressAmount, String step) {

    	// Apply update
		updateStep(step);
		updateProgress(progressAmount);

	}

	public void updateOperation(String operation) {
		
		// Apply update
		wActionOperation.setText(operation);
		
	}

	public void updateStep(String step) {
		
		// Apply update
		wActionStep.setText(step);
		
	}

	/**
	 * Progress adds up and never goes backwards: zero or negative amounts are ignored. After
	 * setSteps(4), four calls with 1 fill the bar.
	 */
	public void updateProgress(Integer progressAmount) {
		
		// Apply update
		if (progressAmount > 0) {wProgressBar.incrementProgressBy(progressAmount);}
		
	}
	
	public void done() {
		vWorkingDialog.dismiss();
		isVisible = false;
	}
	
}
