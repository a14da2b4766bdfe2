/*
 * Adds an SPI account on the device, from a scanned QR code or from a secret, user ID and key ID
 * typed in by hand. Both sources end in accountCheck, which stores the values. If the account
 * already exists, it lets the user choose between a PIN reset and a device reset, then asks for a
 * new PIN through the PIN entry activity. Once a PIN comes back, a key pair is generated in the
 * background and its public half is sent to the server in an "initialize" request, with one
 * progress dialog covering both phases. The server result either saves the new account or reports
 * the failure to SPIModule, and then the activity finishes; vCancelled makes late callbacks after
 * a user cancel do nothing.
 */
package nerd.mobileidentity.modules.spi.actions;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.security.KeyPair;
import java.security.SecureRandom;

import nerd.mobileidentity.R;
import nerd.mobileidentity.actions.ActionPinEntryActivity;
import nerd.mobileidentity.actions.ActionProgressDialog;
import nerd.mobileidentity.actions.ActionProgressDialogHandler;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.helpers.KeyCreator;
import nerd.mobileidentity.helpers.KeyCreatorHandler;
import nerd.mobileidentity.helpers.Logger;
import nerd.mobileidentity.modules.spi.SPIAccountData;
import nerd.mobileidentity.modules.spi.SPIModule;
import nerd.mobileidentity.modules.spi.requests.SPIServerRequest;
import nerd.mobileidentity.modules.spi.requests.SPIServerRequestHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlrpc.android.Base64Coder;

/**
 * The three callback interfaces let the key creator, the server request and the progress dialog
 * all report back to this one instance.
 */
public class SPIAddAccountActivity extends SherlockFragmentActivity implements SPIServerRequestHandler, KeyCreatorHandler, ActionProgressDialogHandler {
	/**
	 * Set to this in onCreate; the listeners and dialogs use it as the activity context and to
	 * reach the private steps.
	 */
	private SPIAddAccountActivity instance;

	/**
	 * These codes only need to differ, so that onActivityResult can tell a scanner result from a
	 * PIN result.
	 */
	private static final int SCAN_REQUEST = 31337;
	private static final int PIN_REQUEST = 10011;

	/**
	 * The store search is tried first; the direct download address is used only when nothing can
	 * open the store URI.
	 */
	private static final String ZXING_MARKET = "market://search?q=pname:com.google.zxing.client.android";
	private static final String ZXING_DIRECT = "http://zxing.googlecode.com/files/BarcodeScanner4.0.apk";

	private String vAccountSecret = "";                   // OTP Secret
	/**
	 * Stays -1 until accountReset runs; any value other than 0 takes the new-account branch in
	 * accountInitializationContactServer.
	 */
	private Integer vAccountReset = -1;                   // 1 = Generate device key, 0 = reset account only
	private Integer vAccountUserID = 0;                   // User ID
	private Integer vAccountKeyID = 0;                    // Key ID
	/**
	 * Left empty when no PIN was given, in which case accountInitializationContactServer generates
	 * one.
	 */
	private String vAccountPin = "";                      // PIN
	private ActionProgressDialog progressDialog = null;   // Progress dialog
	/**
	 * Built before the server call so the request can use it; saved only when the server reports
	 * status 0.
	 */
	private SPIAccountData newAccount = null;             // Partial account data
	/**
	 * Set only by a device reset (accountReset(1)) and deleted only after the server accepts the
	 * replacement, so a failed initialization keeps the old record.
	 */
	private SPIAccountData oldAccount = null;             // Account data from old duplicate account, if present. 

	private View.OnClickListener actionHandler = null;

	private Button wScanButton = null;       // Scan button
	private Button wGoManualButton = null;   // Go to manual input button
	private Button wManualButton = null;     // Manual add button
	private EditText wKeyidBox = null;       // Key id input box
	private EditText wUseridBox = null;      // User id input box
	private EditText wSecretBox = null;      // Shared secret input box

	private SPIServerRequest myRequest = null;      // Account server communicator
	/**
	 * Set by the progress dialog's cancel and read by the later callbacks; cleared at the start of
	 * each initialization.
	 */
	private Boolean vCancelled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spi_add_account);
		getSupportActionBar();
		// Widgets are looked up only after setContentView has loaded the layout, and the click
		// handler is attached only after the buttons are found.
		prepWidgets();
		prepActionHandling();
	}

	private void prepWidgets() {
		wScanButton = (Button) findViewById(R.id.scanButton);
		wGoManualButton = (Button) findViewById(R.id.goManualButton);
		wManualButton = (Button) findViewById(R.id.manualContinueButton);
		wSecretBox = (EditText) findViewById(R.id.secretEdit);
		wUseridBox = (EditText) findViewById(R.id.useridEdit);
		wKeyidBox = (EditText) findViewById(R.id.keyidEdit);
	}

	private void prepActionHandling() {
		actionHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.scanButton:
					instance.scanAccountBarcode();
					break;
				case R.id.goManualButton:
					// Shows the hidden manual form and removes the button that revealed it.
					wGoManualButton.setVisibility(View.GONE);
					findViewById(R.id.manualLayoutWrapper).setVisibility(View.VISIBLE);
					break;
				case R.id.manualContinueButton:
					instance.manualAdd();
					break;
				}
			}
		};
		wScanButton.setOnClickListener(actionHandler);
		wManualButton.setOnClickListener(actionHandler);
		wGoManualButton.setOnClickListener(actionHandler);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any non-OK result, such as a cancelled scan or PIN entry, leaves the activity idle on
		// its first screen.
		if (requestCode == SCAN_REQUEST && resultCode == RESULT_OK) {
			String contents = intent.getStringExtra("SCAN_RESULT");
			parseQR(contents);
		} else if (requestCode == PIN_REQUEST && resultCode == RESULT_OK) {
			// PIN entry can report a cancel through the "cancelled" extra even with RESULT_OK;
			// only a result that is not cancelled moves on to key generation.
			Boolean cancelled = intent.getBooleanExtra("cancelled", false);
			if (!cancelled) {
				vAccountPin = intent.getStringExtra("pin");
				accountInitialization();	
			}
		}
	}

	private void accountInitialization() {
		// Clears any earlier cancel so that the callbacks of this new run are handled.
		vCancelled = false;
		progressDialog = new ActionProgressDialog(this, this, getString(R.string.adding_account));
		// The total counts the steps of both key creation and the server request, so one dialog
		// spans the whole add.
		Integer progressSteps = 0;
		progressSteps += KeyCreator.progressSteps;
		progressSteps += SPIServerRequest.progressSteps;
		progressDialog.setSteps(progressSteps);
		progressDialog.updateStep(getString(R.string.generating_new_security_key));
		KeyCreator keyCreator = new KeyCreator(this);
		// Runs in the background; keyCreatorProgress updates the dialog and keyCreatorComplete
		// carries the key pair on to the server step.
		keyCreator.execute(2048);
	}

	private void accountInitializationContactServer(KeyPair newKeyPair) {
		progressDialog.updateStep(getString(R.string.communicating_with_server));
		// The manual path has already checked that this decodes to 16 bytes; the QR path passes
		// the "o" string through unchecked.
		byte[] otpSecret = Base64Coder.decode(vAccountSecret);											// Decode from Base64 into a simple byte array
		if (vAccountPin.contentEquals("")) {
			SecureRandom rand = new SecureRandom();
			// nextInt(900000) returns 0 to 899999, so the PIN falls in 100000 to 999999; for
			// example, a draw of 42 gives "100042".
			Integer pin = 100000 + rand.nextInt(900000);                                  // Always six digits
			vAccountPin = pin.toString();
		}
		// Create incomplete new account data (no server response)
		if (vAccountReset == 0) {
			// With reset 0, the stored account with this user and key ID is loaded and given the
			// new key, secret and PIN through its reset. Any other value (1 or -1) builds a fresh
			// account record.
			newAccount = new SPIAccountData(instance, vAccountUserID, vAccountKeyID);   // Create an account which is linked to saved data...
			newAccount.reset(newKeyPair, otpSecret, vAccountPin);                        // and reset the account.
		} else {
			newAccount = new SPIAccountData(this, vAccountUserID, vAccountKeyID, newKeyPair, otpSecret, vAccountPin);   // Create a new account
		}
		try {
			// Start server communication using this class as a handler for server messages
			myRequest = new SPIServerRequest(this, this, newAccount);
			// Only the public half is sent, as Base64 of its encoded form, in the request data;
			// the PIN goes in as an argument to execute.
			myRequest.data().put("publicKey", new String(Base64Coder.encode(newKeyPair.getPublic().getEncoded())));   // Generate public half from the keypair and encode it
			myRequest.execute("initialize", vAccountPin);                         // And kick off the init request
		} catch (Exception e) {
			e.printStackTrace();
			Alerts.show(instance, getString(R.string.err_something_went_wrong));
		}
	}

	// Progress from server
	public void serverRequestProgress(Integer progressAmount, String progressOperation) {
		// Updates that arrive after a cancel are dropped, because the dialog has already been
		// closed.
		if (!vCancelled)
			progressDialog.update(progressAmount, progressOperation);
	}

	// Receive result from server
	public void serverRequestResult(String func, Integer status, JSONObject data) {
		// Status 0 means success; any other value goes to SPIModule as the failure code. Both
		// paths finish with RESULT_OK, so the outcome reaches the rest of the app through
		// SPIModule rather than through the result code.
		if (!vCancelled) {
			progressDialog.done();
			if (status == 0)  {
				// The old account is deleted only here, after success, so a failed device reset
				// leaves the previous account in place.
				if (oldAccount != null) {                   // If there was an old duplicate account (from reset)...
					oldAccount.delete();                    //...delete it.
					oldAccount = null;                      //...and dereference it.
				}
				newAccount.save();
				// vAccountReset tells SPIModule which kind of reset was done, or -1 for a brand
				// new account.
				SPIModule.instance.accountAdded(newAccount, vAccountPin, vAccountReset);
			} else {
				SPIModule.instance.addingAccountFailed(status);
			}
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}	
	}

	// Key generation progress
	public void keyCreatorProgress(Integer progressAmount, String progressOperation) {
		progressDialog.update(progressAmount, progressOperation);
	}

	// Key generation done
	public void keyCreatorComplete(KeyPair newKeyPair) {
		// After a cancel, the generated key pair is discarded and the server is never contacted.
		if (!vCancelled)
			accountInitializationContactServer(newKeyPair);
	}

	private void showToast(String msg) {
		Toast toast = Toast.makeText(instance, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void manualAdd() {
		try {
			// A 16-byte secret in Base64 is 24 characters: 5 full 3-byte groups give 20
			// characters, and the last single byte gives 4 more ending in "==". Both the text
			// length and the decoded size must match, and a decoding exception gets the same
			// toast.
			if ((wSecretBox.getText().toString().length() != 24) || (Base64Coder.decode(wSecretBox.getText().toString()).length != 16)) {
				showToast(getString(R.string.please_enter_valid_secret));
				return;
			}
		} catch (Exception e) {
			showToast(getString(R.string.please_enter_valid_secret));
			return;
		}
		try {
			// The user ID must be a positive integer; for example, "0" and "-5" fail the test,
			// while text that is not a number, or too large for Integer, throws and is caught.
			if ((wUseridBox.getText().toString().length() <= 0) || (new Integer(wUseridBox.getText().toString()) <= 0)) {
				showToast(getString(R.string.please_enter_valid_user_id));
				return;
			}
		} catch (Exception e) {
			showToast(getString(R.string.please_enter_valid_user_id));
			return;
		}
		try {
			// The key ID follows the same positive-integer rule as the user ID.
			if ((wKeyidBox.getText().toString().length() <= 0) || (new Integer(wKeyidBox.getText().toString()) <= 0)) {
				showToast(getString(R.string.please_enter_valid_key_id));
				return;
			}
		} catch (Exception e) {
			showToast(getString(R.string.please_enter_valid_key_id));
			return;
		}
		// Reset -1 tells accountCheck that no reset was chosen, so an existing account brings up
		// the reset choice dialog.
		accountCheck(new Integer(wUseridBox.getText().toString()), new Integer(wKeyidBox.getText().toString()), wSecretBox.getText().toString(), -1);
	}

	private void requestPin() {
		Intent intentPinRequest = new Intent();
		intentPinRequest.setClass(instance, ActionPinEntryActivity.class);
		// The PIN activity is started with newPin set to true; its answer comes back to
		// onActivityResult under PIN_REQUEST.
		intentPinRequest.putExtra("newPin", true);
		startActivityForResult(intentPinRequest, PIN_REQUEST);
	}

	private void accountReset(Integer reset) {
		vAccountReset = reset;
		// Only a device reset (1) loads the existing account, so that serverRequestResult can
		// delete it after the replacement succeeds.
		if (vAccountReset == 1)
			oldAccount = new SPIAccountData(instance, vAccountUserID, vAccountKeyID);   // Load and store existing account so we can remove it later.
		requestPin();
	}

	private void accountCheck(Integer userid, Integer keyid, String otp, Integer reset) {
		// hasLoaded is true when an account with this user and key ID pair is already stored.
		SPIAccountData temp = new SPIAccountData(instance, userid, keyid);  // Check if we already have this account
		// The values are stored before branching, so every path, including the dialog buttons,
		// reaches the server step with them.
		vAccountSecret = otp;                                    // Store OTP Secret
		vAccountUserID = userid;                                // Store User ID
		vAccountKeyID = keyid;                                // Store Key ID

		if (temp.hasLoaded()) {  // If the account has already been loaded/added
			// Manual entry always passes -1; a QR code whose "r" value is not -1 skips the dialog
			// and uses that reset directly.
			if (reset == -1) {   // and we don't have a reset request already...
				new AlertDialog.Builder(instance)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.attention))
				.setMessage(getString(R.string.spi_no_qr_action_selection_message))
				.setPositiveButton(getString(R.string.pin_reset), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						accountReset(0);            // Call reset with 0 to reset the account only
					}
				})
				.setNegativeButton(getString(R.string.device_reset), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						accountReset(1);            // Call reset with 1 to replace the old account
					}
				})
				.show();            			// Show a selection menu to choose which kind of reset to perform.
			} else {
				accountReset(reset);          // Else, we already have a reset request. Pass it along.
			}
		} else {
			// With no existing account there is no reset and no dialog; the flow goes straight to
			// PIN entry.
			requestPin();                     // Else, kick of the PIN entry.
		}
	}

	private void parseQR(String qr) {
		Logger.log(qr);
		try {
			// nextValue returns whatever JSON value the text starts with. A value that is not an
			// object causes a ClassCastException, and a missing or non-numeric "u", "k" or "r"
			// causes a JSONException. Both end in the invalid QR alert.
			JSONObject data = (JSONObject) new JSONTokener(qr).nextValue();
			accountCheck(data.getInt("u"), data.getInt("k"), data.getString("o"), data.getInt("r"));
		} catch (JSONException | ClassCastException e) {
			e.printStackTrace();
			Alerts.show(instance, getString(R.string.err_invalid_qr));
		}
	}

	private void scanAccountBarcode() {
		// Starts the external scanner by its action string, reading QR codes only and keeping no
		// scan history; the result arrives under SCAN_REQUEST.
		Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
		intentScan.putExtra("SCAN_MODE", "QR_CODE_MODE");
		intentScan.putExtra("SAVE_HISTORY", false);
		try {
			startActivityForResult(intentScan, SCAN_REQUEST);
		} catch (ActivityNotFoundException e) {
			showDownloadDialog();
		}		
	}

	private void showDownloadDialog() {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.zxing_prompt))
		.setMessage(getString(R.string.zxing_prompt_install))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ZXING_MARKET));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Reached when no app can open the store URI; the download address is opened
					// instead.
					Intent intentDirect = new Intent(Intent.ACTION_VIEW, Uri.parse(ZXING_DIRECT));
					startActivity(intentDirect);
				}
			}
		})
		.setNegativeButton(getString(R.string.no), null)
		.show();
	}

	// Cancel button pressed
	public void onActionProgressCancel() {
		// Closes the dialog and sets the flag so later callbacks are ignored. While key generation
		// is still running, myRequest is null, and keyCreatorComplete's check of the flag is what
		// stops the server step.
		progressDialog.done();
		vCancelled = true;
		if (myRequest != null) {
			myRequest.cancel(true);
			myRequest = null;
		}
	}
}
