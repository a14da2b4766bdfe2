package nerd.mobileidentity.pki.actions;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lamerman.FileDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.internet.SharedInputStream;
import javax.mail.util.SharedByteArrayInputStream;
import javax.mail.util.SharedFileInputStream;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.accounts.MobileIdentityAccountListActivity;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.helpers.IO;
import nerd.mobileidentity.modules.MobileIdentityModuleManager;
import nerd.mobileidentity.pki.PKIErrors;
import nerd.mobileidentity.pki.PKISign;
import nerd.mobileidentity.pki.PKISignHandler;

/**
 * Signs a file with an account's key and writes the signature next to it as "<data file>.sig",
 * where PKIVerifyActivity looks for it.
 */
public class PKISignActivity extends SherlockFragmentActivity implements PKISignHandler {

	// request codes for the file selection dialog and the account list
	private static final int FILE_DATA_REQUEST = 10000;
	private static final int CERT_REQUEST = 10001;

	// save file location (shared with PKIVerifyActivity)
	private static final String vSaveLocation = "/sdcard/data/nerd.mobileidentity/signatures/";

	// references back to self for use in callbacks
	private PKISignActivity instance;

	// return the signature to the caller or just finish this activity?
	private Boolean vInternalRequest = false;

	// window widgets
	private Button wContinueButton = null;
	private Button wCancelButton = null;
	private Button wBackButton = null;
	private Button wDataSelectButton = null;
	private Button wCertSelectButton = null;
	private TextView wDataLabel = null;
	private TextView wCertLabel = null;
	private TextView wSigLabel = null;

	// data for operation
	private String vDataFileName = null;
	private SharedInputStream vData = null;
	private MobileIdentityAccount vAccount = null;

	// result of the operation
	private byte[] vSignature = null;


	/**
	 * Initialise
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// setup activity
		this.instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_pki_sign);

		// handle action bar
		getSupportActionBar();

		// prepare and initialise the window layout
		prepWidgets();
		handleIntent();
		setupActionHandling();

	}


	/**
	 * Collect references to window widgets
	 */
	private void prepWidgets() {

		this.wContinueButton = (Button) findViewById(R.id.continueButton);
		this.wCancelButton = (Button) findViewById(R.id.cancelButton);
		this.wBackButton = (Button) findViewById(R.id.backButton);
		this.wDataSelectButton = (Button) findViewById(R.id.dataSelectButton);
		this.wCertSelectButton = (Button) findViewById(R.id.certSelectButton);
		this.wDataLabel = (TextView) findViewById(R.id.dataSelectedText);
		this.wCertLabel = (TextView) findViewById(R.id.certSelectedText);
		this.wSigLabel = (TextView) findViewById(R.id.sigFile);

	}


	/**
	 * Handles a possible intent received when the window is opened
	 */
	private void handleIntent() {

		if (getIntent() != null) {
			Intent myIntent = getIntent();

			// get the data file name, if there is one
			String name = new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss").format(new Date());
			if (myIntent.hasExtra("dataFileName")) {
				name = myIntent.getStringExtra("dataFileName");
			}

			// try to create the signatures directory if it doesn't already exist
			new File(vSaveLocation).mkdirs();

			if (myIntent.getData() != null) {
				Uri data = myIntent.getData();

				// handle content request: copy it next to where its signature goes
				if (data.getScheme().equals("content")) {
					if (!myIntent.hasExtra("dataFileName")) {
						ContentResolver c = getContentResolver();
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						name += "." + mime.getExtensionFromMimeType(c.getType(data));
					}

					try {
						File target = new File(vSaveLocation, name);
						if (!isInsideSaveLocation(target)) {
							throw new FileNotFoundException(name);
						}
						InputStream intentData = getContentResolver().openInputStream(data);
						FileOutputStream writer = new FileOutputStream(target);
						byte[] buffer = new byte[1024];
						int length;
						while ((length = intentData.read(buffer)) > -1) {
							writer.write(buffer, 0, length);
						}
						writer.flush();
						vData = new SharedFileInputStream(target);
						vDataFileName = target.getPath();
					} catch (IOException e) {
						e.printStackTrace();
						vData = null;
					}

				// handle file request
				} else if (data.getScheme().equals("file")) {
					try {
						vData = new SharedFileInputStream(data.getPath());
						vDataFileName = data.getPath();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			// handle data as string of bytes
			} else if (myIntent.hasExtra("dataBytes")) {
				vData = new SharedByteArrayInputStream(myIntent.getByteArrayExtra("dataBytes"));
				vDataFileName = vSaveLocation + name;
			}

			if (vData != null) {
				wDataLabel.setText(vDataFileName);
			}

			// set internal request handling
			if (myIntent.hasExtra("internalRequest")) {
				vInternalRequest = myIntent.getBooleanExtra("internalRequest", false);
			}
		}

	}


	/**
	 * Checks that a file lies within the save location
	 * @param file
	 */
	private static boolean isInsideSaveLocation(File file) throws IOException {
		String base = new File(vSaveLocation).getCanonicalPath();
		return file.getCanonicalPath().startsWith(base + File.separator);
	}


	/**
	 * Configures click handling on the GUI elements
	 */
	private void setupActionHandling() {

		View.OnClickListener actionHandler = new View.OnClickListener() {

			public void onClick(View v) {

				switch (v.getId()) {

					case R.id.continueButton: {
						sign();
						break;
					}

					case R.id.cancelButton: {
						finish();
						break;
					}

					case R.id.backButton: {
						backButton();
						break;
					}

					case R.id.dataSelectButton: {
						selectFile(FILE_DATA_REQUEST);
						break;
					}

					case R.id.certSelectButton: {
						selectCertificate();
						break;
					}

				}
			}
		};

		wContinueButton.setOnClickListener(actionHandler);
		wCancelButton.setOnClickListener(actionHandler);
		wBackButton.setOnClickListener(actionHandler);
		wDataSelectButton.setOnClickListener(actionHandler);
		wCertSelectButton.setOnClickListener(actionHandler);

	}


	/**
	 * Hands the signature back to an external caller, then finishes
	 */
	private void backButton() {

		if (!vInternalRequest) {
			Intent intent = new Intent();
			intent.putExtra("signatureBytes", vSignature);
			setResult(RESULT_OK, intent);
		}
		finish();

	}


	/**
	 * Spawns an intent to the file dialog to get a file name
	 * @param requestType
	 */
	private void selectFile(int requestType) {

		Intent intent = new Intent(instance.getBaseContext(), FileDialog.class);
		intent.putExtra("START_PATH", "/sdcard");
		intent.putExtra("SELECTION_MODE", 1);

		instance.startActivityForResult(intent, requestType);

	}


	/**
	 * Opens the account list to pick the signing account
	 */
	private void selectCertificate() {

		Intent myIntent = new Intent();
		myIntent.setClass(this, MobileIdentityAccountListActivity.class);
		myIntent.putExtra("returnSelected", true);
		myIntent.putExtra("filterWithPKI", true);
		this.startActivityForResult(myIntent, CERT_REQUEST);

	}


	/**
	 * Handles the result of the file dialog and the account list
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode == CERT_REQUEST) {
			if (resultCode == RESULT_OK) {
				String vModule = intent.getStringExtra("module");
				vAccount = MobileIdentityModuleManager.instance.getModule(vModule).getAccount(this, intent.getIntExtra("account", 0));
				wCertLabel.setText(vAccount.getAlias());
			}

		} else if (requestCode == FILE_DATA_REQUEST) {
			if (resultCode == RESULT_OK) {
				String vFile = intent.getStringExtra("RESULT_PATH");
				try {
					vData = new SharedFileInputStream(new File(vFile));
				} catch (Exception e) {
					e.printStackTrace();
					Alerts.show(this, getString(R.string.err_could_not_open_file) + " " + vFile);
					return;
				}
				vDataFileName = vFile;
				wDataLabel.setText(vDataFileName);

			// cancelled file selection
			} else {
				Alerts.show(this, getString(R.string.file_selection_canceled));
			}
		}

	}


	/**
	 * Signs the selected data with the selected account
	 */
	private void sign() {

		if (vData == null) {
			Alerts.show(this, getString(R.string.err_no_data));
			return;
		}
		if (vAccount == null) {
			Alerts.show(this, getString(R.string.err_select_certificate));
			return;
		}

		PKISign signer = new PKISign(this, vAccount, vData);
		signer.run();

	}


	/**
	 * Called back by the signing operation
	 * @param signature
	 * @param signature_cert
	 */
	@Override
	public void signComplete(byte[] signature, Certificate signature_cert) {

		vSignature = signature;

		// write the signature next to the data
		String sigFileName = vDataFileName + ".sig";
		if (!IO.saveFile(sigFileName, signature)) {
			PKIErrors errorHandler = new PKIErrors(this);
			errorHandler.showErrorResult(this, "101", getString(R.string.err_could_not_save_signature));
			return;
		}

		// show the result screen
		View generator = findViewById(R.id.layoutSign);
		View result = findViewById(R.id.layoutResult);
		wSigLabel.setText(sigFileName);

		generator.setVisibility(View.GONE);
		result.setVisibility(View.VISIBLE);

	}

}
