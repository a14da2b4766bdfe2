/*
 * Callbacks for ActionPinEntryDialog: the entered non-empty text, or cancellation.
 */
package nerd.mobileidentity.actions;

public interface ActionPinEntryDialogHandler {
	
	public void onPinEntry(String pin);
	public void onPinEntryCancel();

}
