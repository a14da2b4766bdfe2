/*
 * Shows the outcome of an SPI account initialization, read from the extras of the intent that
 * started it. processIntent reads "status": for 0 it loads the account by ID along with the PIN
 * and the reset flag; a nonzero status is shown as a server or local error and the activity
 * finishes; a missing status becomes -2 so that the failure view appears. prepWidgets then shows
 * either the success view with the new PIN or the failure view, and hides the key options when
 * reset is false. The buttons open the account details and then optionally go on to key generation
 * or import in the PKI activities, or restart the add-account flow.
 */
package nerd.mobileidentity.modules.spi.actions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import nerd.mobileidentity.R;
import nerd.mobileidentity.modules.spi.SPIAccountData;
import nerd.mobileidentity.modules.spi.SPIModule;
import nerd.mobileidentity.modules.spi.requests.SPIServerRequestErrors;
import nerd.mobileidentity.modules.spi.requests.SPIServerRequestResponseErrors;
import nerd.mobileidentity.pki.actions.PKIImportActivity;
import nerd.mobileidentity.pki.actions.PKINewCertificateActivity;

// Display mSPI account initialization results
public class SPIAddAccountResultActivity extends SherlockFragmentActivity {
	SPIAddAccountResultActivity instance = null;

	private Button wGenerateButton = null;   // Generate key button
	private Button wImportButton = null;     // Import key button
	private Button wLaterButton = null;      // Import / generate later button
	private Button wRestartButton = null;    // Restart button
	private TextView wSuccessLabel = null;   // Display success/failure message
	private TextView wImportInfoLabel = null; 

	View.OnClickListener actionHandler = null;

	private Integer vStatus = null;        // Request status
	private String vPin = "";              // Resulting PIN
	/**
	 * Defaults to true, so the generate and import options stay visible unless the intent sets
	 * reset to false.
	 */
	private Boolean vReset = true;         // Reset
	private SPIAccountData vAccount = null;             // Actual account

	@Override
	public void onCreate(Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spi_add_account_result);
		getSupportActionBar();
		// processIntent has to run before prepWidgets, because the choice of view depends on
		// vStatus and vReset.
		processIntent();
		prepWidgets();
		prepActionHandling();
	}

	private void processIntent() {
		if (getIntent() != null) {
			Intent myIntent = getIntent();
			if (myIntent.hasExtra("status")) {
				vStatus = myIntent.getIntExtra("status", -1);         // Get status
				if (vStatus == 0) {
					// Falls back to account ID 0 when the "account" extra is absent.
					vAccount = new SPIAccountData(this, myIntent.getIntExtra("account", 0)); // Cache account
					vPin = myIntent.getStringExtra("pin");            // Cache PIN
					vReset = myIntent.getBooleanExtra("reset", true); // Cache reset
				} else {											// Error condition
					// The sign of the status picks the error table: positive codes come from the
					// server response, negative ones from this application.
					if (vStatus > 0) {                                // Error condition originated from the server
						new SPIServerRequestResponseErrors(this).showErrorResult(this, vStatus);
					} else {                                          // Error condition originated from within this application
						new SPIServerRequestErrors(this).showErrorResult(this, vStatus);
					}
					// finish only schedules the close; onCreate still goes on to prepWidgets,
					// which for a nonzero status hides the success view.
					finish();
				}
			} else {
				// -2 selects the failure view in prepWidgets without showing an error dialog.
				vStatus = -2;
			}
		}
	}

	private void prepWidgets() {
		wGenerateButton = (Button) findViewById(R.id.generateButton);
		wImportButton = (Button) findViewById(R.id.importButton);
		wLaterButton = (Button) findViewById(R.id.laterButton);
		wRestartButton = (Button) findViewById(R.id.restartButton);
		wSuccessLabel = (TextView) findViewById(R.id.successLabel);
		wImportInfoLabel = (TextView) findViewById(R.id.importInfoLabel);
		if (vStatus == 0) {
			View failView = findViewById(R.id.failView);
			failView.setVisibility(View.GONE);
			// Show new PIN
			TextView pinView = (TextView)findViewById(R.id.pinForKey);
			pinView.setText(vPin);
			// With reset false, only the PIN and the relabelled button remain; key generation,
			// import and the import text are hidden.
			if (!vReset) {
				wImportButton.setVisibility(View.GONE);
				wImportInfoLabel.setVisibility(View.GONE);
				wGenerateButton.setVisibility(View.GONE);
				wSuccessLabel.setText(getString(R.string.account_updated));
				wLaterButton.setText(getString(R.string.thanks));
			}
		} else {
			View successView = findViewById(R.id.successView);
			successView.setVisibility(View.GONE);
		}
	}

	private void prepActionHandling() {
		actionHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.importButton:
					// Import, generate and later each open the account details first and rely on
					// vAccount, which is loaded only on the status 0 path.
					SPIModule.instance.accountDetails(instance, vAccount.getID());
					instance.importKey();
					finish();
					break;
				case R.id.restartButton:
					// Starts the add-account flow again and closes this result screen.
					SPIModule.instance.addAccount(instance);
					finish();
					break;
				case R.id.generateButton:
					SPIModule.instance.accountDetails(instance, vAccount.getID());
					instance.generateKey();
					finish();
					break;
				case R.id.laterButton:
					SPIModule.instance.accountDetails(instance, vAccount.getID());
					finish();
					break;
				}
			}
		};

		wGenerateButton.setOnClickListener(actionHandler);
		wImportButton.setOnClickListener(actionHandler);
		wLaterButton.setOnClickListener(actionHandler);
		wRestartButton.setOnClickListener(actionHandler);
	}

	private void generateKey() {
		Intent myIntent = new Intent();
		myIntent.setClass(this, PKINewCertificateActivity.class);
		// The PKI activity receives the module type "mSPI" and the account ID through these
		// extras.
		myIntent.putExtra("accountType", "mSPI");
		myIntent.putExtra("account", vAccount.getID());
		startActivity(myIntent);
	}

	private void importKey() {
		Intent myIntent = new Intent();
		myIntent.setClass(this, PKIImportActivity.class);
		myIntent.putExtra("accountType", "mSPI");
		myIntent.putExtra("account", vAccount.getID());
		startActivity(myIntent);
	}
}
