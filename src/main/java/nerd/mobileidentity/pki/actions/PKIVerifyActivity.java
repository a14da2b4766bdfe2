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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.internet.SharedInputStream;
import javax.mail.util.SharedByteArrayInputStream;
import javax.mail.util.SharedFileInputStream;

import nerd.mobileidentity.R;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.pki.PKIVerify;
import nerd.mobileidentity.pki.PKIVerifyHandler;

public class PKIVerifyActivity extends SherlockFragmentActivity implements PKIVerifyHandler {

	// request codes for the file selection dialog
	private static final int FILE_SIG_REQUEST = 10000;	
	private static final int FILE_DATA_REQUEST = 10001;	
	private static final int FILE_CERT_REQUEST = 10002;
	
	// save file location
	private static final String vSaveLocation = "/sdcard/data/nerd.mobileidentity/signatures/";

	// stream of the most recently selected file
	private InputStream vKeyStream;

	// references back to self for use in callbacks
	private PKIVerifyActivity instance;

	// determines whether verification is automatic (ie. both parameters are provided in intent)
	private Boolean vAuto = false;

	// return an intent back to caller or just finish this activity?
	private Boolean vInternalRequest = false;		
	private Boolean vShowResult = true;
	
	// window widgets
	private Button wContinueButton = null;
	private Button wCancelButton = null;
	private Button wBackButton = null;
	private Button wSelectSigButton = null;
	private Button wSelectDataButton = null;
	private TextView wSigLabel = null;
	private TextView wDataLabel = null;
	
	// data for operation
	private String vSigFileName = null;
	private String vDataFileName = null;
	SharedInputStream vData = null;		
	SharedInputStream vSig = null;		
	
	// result of verification after the operation has completed
	private Boolean vStatus = false;
	
	
	/**
	 * Initialise
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// setup activity
		this.instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_pki_verify);
		
		// handle action bar
		getSupportActionBar();
		
		// prepare and initialise the window layout
		prepWidgets();
		handleIntent();
		setupActionHandling();
		
		// run if automatic
		if (vAuto) {
			verify();
		}

	}
	
	
	/**
	 * Collect references to window widgets
	 */
	private void prepWidgets() {
		
		// get references
		this.wContinueButton = (Button) findViewById(R.id.continueButton);
		this.wCancelButton = (Button) findViewById(R.id.cancelButton);
		this.wBackButton = (Button) findViewById(R.id.backButton);
		this.wSelectSigButton = (Button) findViewById(R.id.selectSignatureButton);
		this.wSelectDataButton = (Button) findViewById(R.id.selectFileButton);
		this.wSigLabel = (TextView) findViewById(R.id.selectedSignatureText);
		this.wDataLabel = (TextView) findViewById(R.id.selectedFileText);
		
	}
	

	/**
	 * Handles a possible intent received when the window is opened
	 */
	private void handleIntent() {
		
		// get the intent
		if (getIntent() != null) {
			Intent myIntent = getIntent();
			
			// get the data file name, if there is one
			vDataFileName = new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss").format(new Date());
			if (myIntent.hasExtra("dataFileName")) {
				vDataFileName = myIntent.getStringExtra("dataFileName");
			}
			
			// try to create the signatures directory if it doesn't already exist
			new File(vSaveLocation).mkdirs();
			
			// process the intent
			if (myIntent.getData() != null) {
				Uri data = myIntent.getData();
								
				// handle content request
				if (data.getScheme().equals("content")) {
					
					// determine and create a suitable filename if none was provided in the intent					
					if (!myIntent.hasExtra("dataFileName")) {
						ContentResolver c = getContentResolver();
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						String type = mime.getExtensionFromMimeType(c.getType(data));
						if (type != null) vDataFileName += "." + type;
					}
					
					// read the value into a file
					try {
						File target = new File(vSaveLocation, vDataFileName);
						if (!isInsideSaveLocation(target)) {
							throw new FileNotFoundException(vDataFileName);
						}
						InputStream intentData = getContentResolver().openInputStream(data);
						FileOutputStream writer = new FileOutputStream(target);
						byte[] buffer = new byte[1024]; 
						int length;
						while ((length = intentData.read(buffer)) > -1) {
							writer.write(buffer, 0, length);
						}
						writer.flush();
						writer.close();
						intentData.close();
						vData = new SharedFileInputStream(target);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						vData = null;
					} catch (IOException e) {
						e.printStackTrace();
						vData = null;
					}
					
				// handle file request
				} else if (data.getScheme().equals("file")) {
					try {
						vData = new SharedFileInputStream(data.getPath());
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Alerts.show(this, getString(R.string.err_could_not_open_file) + " " + data.getPath());
					} catch (IOException e) {
						e.printStackTrace();
						Alerts.show(this, getString(R.string.err_could_not_open_file) + " " + data.getPath());
					}
				}
	
			// handle data as string of bytes
			} else if (myIntent.hasExtra("dataBytes")) {
				vData = new SharedByteArrayInputStream(myIntent.getByteArrayExtra("dataBytes"));				
			}
			
			// handle signature as string of bytes
			if (myIntent.hasExtra("signatureBytes")) {
				vSig = new SharedByteArrayInputStream(myIntent.getByteArrayExtra("signatureBytes"));
				
			// handle signature as a file path
			} else if (myIntent.hasExtra("signatureFile")) {
				vSigFileName = myIntent.getStringExtra("signatureFile");
				wSigLabel.setText(vSigFileName);
				try {
					vSig = new SharedFileInputStream(vSigFileName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// set internal request handling
			if (myIntent.hasExtra("internalRequest")) {
				vInternalRequest = myIntent.getBooleanExtra("internalRequest", false);
			}
			
			// set result display
			if (myIntent.hasExtra("showResult")) {
				vShowResult = myIntent.getBooleanExtra("showResult", false);
			}
			
			// determine if it is to be treated as an automatic operation
			if (vSig != null && vData != null) {
				vAuto  = true;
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
		
		// click handler
		View.OnClickListener actionHandler = new View.OnClickListener() {
		
			public void onClick(View v) {
				
				// handle button clicks
				switch (v.getId()) {

					case R.id.continueButton: {
						verify();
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

					case R.id.selectFileButton: {
						selectFile(FILE_DATA_REQUEST);
						break;
					}
					
					case R.id.selectSignatureButton: {
						selectFile(FILE_SIG_REQUEST);
						break;
					}

				}
			}		
		};

		// set the handler
		wContinueButton.setOnClickListener(actionHandler);
		wCancelButton.setOnClickListener(actionHandler);
		wBackButton.setOnClickListener(actionHandler);
		wSelectDataButton.setOnClickListener(actionHandler);
		wSelectSigButton.setOnClickListener(actionHandler);
		
	}

	
	/**
	 * Handle behaviour of the back button depending on whether it was an
	 * internal or external request
	 */
	private void backButton() {
		
		// if external request, return the result to the caller
		if (!vInternalRequest) {
			
			// build output intent
			Intent intent = new Intent();
			intent.putExtra("verified", vStatus);
			setResult(RESULT_OK, intent);
			finish();
			
		// if internal request just finish
		} else {
			finish();
		}
		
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
	 * Handles the result of various sub-activity start commands
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// handle only this request
		if (requestCode >= FILE_SIG_REQUEST && requestCode <= FILE_CERT_REQUEST) { 

			// open the selected file
			if (resultCode == RESULT_OK) {

				String vFile = intent.getStringExtra("RESULT_PATH");
				try {
					vKeyStream = new FileInputStream(vFile);
					vKeyStream.close();
				} catch (Exception e) {
					e.printStackTrace();
					Alerts.show(this, getString(R.string.err_could_not_open_file) + " " + vFile);
					return;
				}
				
				// if it was a signature file request
				if (requestCode == FILE_SIG_REQUEST) {
					try {
						if (vSig != null) ((InputStream) vSig).close();
						vSig = new SharedFileInputStream(new File(vFile));
					} catch (Exception e) {
						e.printStackTrace();
						Alerts.show(this, getString(R.string.err_could_not_open_file) + " " + vFile);
						return;
					}
					vSigFileName = vFile;
					wSigLabel.setText(vSigFileName);
					
					// assume data file if it ends in .sig and is not referenced yet
					if (vData == null && vSigFileName.endsWith(".sig")) {
						String tmp = vSigFileName.substring(0, vSigFileName.lastIndexOf("."));
						try {
							vData = new SharedFileInputStream(tmp);
							vDataFileName = tmp;
							wDataLabel.setText(vDataFileName);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				// if it was a data file request					
				} else if (requestCode == FILE_DATA_REQUEST) {
					try {
						if (vData != null) ((InputStream) vData).close();
						vData = new SharedFileInputStream(new File(vFile));
					} catch (Exception e) {
						e.printStackTrace();
						Alerts.show(this, getString(R.string.err_could_not_open_file) + " " + vFile);
						return;
					}
					vDataFileName = vFile;
					wDataLabel.setText(vDataFileName);
					
					// assume signature if there is one
					if (vSig == null) {
						String tmp = vDataFileName + ".sig";
						try {
							vSig = new SharedFileInputStream(tmp);
							vSigFileName = tmp;
							wSigLabel.setText(vSigFileName);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
			// cancelled file selection
			} else {
				 Alerts.show(this, getString(R.string.file_selection_canceled));
			}
		}
		
	}
	
	
	/**
	 * Verifies the selected signature against the selected data
	 */
	private void verify() {
		
		// check that both signature and data are available
		if (vSig == null || vData == null) {
			Alerts.show(this, getString(R.string.err_select_both_files));
			return;
		}
		
		// perform the signature verification
		PKIVerify verifier = new PKIVerify(this, vSig, vData);
		verifier.run();
		
	}
	

	/**
	 * Called back by the verification operation
	 * @param status
	 */
	@Override
	public void verifyComplete(Boolean status) {
			
		// if this is an internal request or the result is to be shown, display it
		if (vInternalRequest || vShowResult) {
			vStatus = status;
			
			// show the result screen
			View generator = findViewById(R.id.layoutVerify);
			View result = findViewById(R.id.layoutResult);
			TextView stat = (TextView) findViewById(R.id.signatureStatus);

			if (vStatus) {
				stat.setText(getString(R.string.valid));
			} else {
				stat.setText(getString(R.string.invalid));
			}
			
			generator.setVisibility(View.GONE);
			result.setVisibility(View.VISIBLE);
					
		// otherwise just return the result
		} else {
			 Intent intent = new Intent();
			 intent.putExtra("verified", status);
			 setResult(RESULT_OK, intent);
			 finish();
		}	 
		
	}

}
