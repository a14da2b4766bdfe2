/*
 * Callback fired when the user presses the progress dialog's cancel button.
 */
package nerd.mobileidentity.actions;

public interface ActionProgressDialogHandler {
	
	public void onActionProgressCancel();

}
