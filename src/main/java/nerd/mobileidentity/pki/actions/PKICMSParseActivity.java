/*
 * Takes an envelope from an intent (content URI, file URI or raw bytes) or from the file dialog,
 * hands it to PKICMSParse, and writes the content that comes back into vSaveLocation. handleIntent
 * fills the data fields before prepWidgets reads them, and when data arrived with the intent the
 * envelope is parsed straight from onCreate. envelopeParsingComplete records the encryption and
 * signature flags, then shows the result panel or, for an external caller that set showResult to
 * false, returns at once through backButton. backButton hands the content path and the three flags
 * back unless the request was internal.
 */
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
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.internet.SharedInputStream;
import javax.mail.util.SharedByteArrayInputStream;
import javax.mail.util.SharedFileInputStream;

import nerd.mobileidentity.R;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.helpers.IO;
import nerd.mobileidentity.pki.PKICMSParse;
import nerd.mobileidentity.pki.PKICMSParseHandler;

/**
 * Opens an envelope made by PKICMSCreateActivity and saves its content in the same folder,
 * under the envelope's name less ".envelope".
 */
public class PKICMSParseActivity extends SherlockFragmentActivity implements PKICMSParseHandler {
	/**
	 * Copied intent content and parsed content both go under this folder; resolveInSaveLocation
	 * compares canonical paths against it.
	 */
	private static final String	vSaveLocation		= "/sdcard/data/nerd.mobileidentity/cms/";

	/**
	 * Request code for the file dialog; onActivityResult ignores results carrying any other code.
	 */
	private static final int	FILE_DATA_REQUEST	= 10000;

	/**
	 * Outer reference for the click listener and the file dialog, set first thing in onCreate.
	 */
	private PKICMSParseActivity instance;

	/**
	 * Set in handleIntent when the intent carried data; it makes onCreate parse without waiting
	 * for the continue button.
	 */
	private Boolean vAuto = false;
	private Boolean vInternalRequest = false;
	/**
	 * Defaults to true, so the result panel shows unless the caller passes showResult false; an
	 * internal request shows it regardless.
	 */
	private Boolean vShowResult = true;

	private Button wContinueButton 			= null;
	private Button wCancelButton 				= null;
	private Button wOpenButton 					= null;
	private Button wBackButton      		= null;
	private TextView wEncryptionStatus 	= null;
	private TextView wSignatureStatus 	= null;

	/**
	 * Cleared in handleIntent when no data came with the intent, which keeps the data select
	 * button visible.
	 */
	private Boolean vDataProvided				= true;
	private Button wDataSelectButton 		= null;
	private TextView wDataLabel 				= null;
	private String vDataTitle						= null;
	/**
	 * Name the envelope goes by: a timestamp, the dataFileName extra, a file URI path or a path
	 * from the file dialog; its last path element names the saved content.
	 */
	private String vDataFileName				= null;
	/**
	 * Full path the parsed content was written to; set in envelopeParsingComplete and used by the
	 * open and back buttons.
	 */
	private String vContentFileName			= null;

	private Boolean vIsEncrypted				= false;
	private Boolean vIsSigned						= false;
	private Boolean vIsVerified					= false;

	/**
	 * Envelope bytes to parse; null until the intent or the file dialog supplies them.
	 */
	SharedInputStream vData							= null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_pki_cms_parse);

		getSupportActionBar();

		// Must run before prepWidgets, which reads vDataProvided and vDataTitle to hide the select
		// button and set the label.
		handleIntent();

		prepWidgets();

		// Needs the widgets found by prepWidgets, since the listeners are attached to those
		// fields.
		setupActionHandling();

		// Parsing last means envelopeParsingComplete finds the status views and panels already in
		// place.
		if(vAuto) {
			parseEnvelope();
		}
	}

	//////////////////////////////////////
	// prep
	//////////////////////////////////////

	private void prepWidgets() {
		wContinueButton		= (Button)findViewById(R.id.continueButton);
		wCancelButton 		= (Button)findViewById(R.id.cancelButton);
		wEncryptionStatus	= (TextView)findViewById(R.id.encryptionStatus);
		wSignatureStatus	= (TextView)findViewById(R.id.signatureStatus);

		wDataSelectButton	= (Button)findViewById(R.id.dataSelectButton);
		wOpenButton 			= (Button)findViewById(R.id.openButton);
		wBackButton 			= (Button)findViewById(R.id.backButton);
		wDataLabel 				= (TextView)findViewById(R.id.dataSelectedText);

		if(vDataProvided) {
			wDataSelectButton.setVisibility(View.GONE);
		}
		if(vDataTitle != null) {
			wDataLabel.setText(vDataTitle);
		}
	}

	private void handleIntent() {
		if(getIntent() != null) {
			Intent myIntent = getIntent();
			// Default name is the current time down to the second, replaced by a dataFileName
			// extra when one is given.
			vDataFileName				= new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss").format(new Date());

			if(myIntent.hasExtra("dataFileName")) {
				vDataFileName = myIntent.getStringExtra("dataFileName");
			}

			//create our envelope saving directory (if needed)
			new File(vSaveLocation).mkdirs();

			if(myIntent.getData() != null) {
				Uri data = myIntent.getData();

				if(data.getScheme().equals("content")) {
					// Only a generated name gets an extension, taken from the content's MIME type;
					// a caller-supplied name is kept as given.
					if(!myIntent.hasExtra("dataFileName")) {
						ContentResolver resolver = this.getContentResolver();
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						String type = mime.getExtensionFromMimeType(resolver.getType(data));
						vDataFileName += "."+type;
					}

					// The content is copied in 1024-byte chunks into the save folder under
					// vDataFileName; a name resolving outside that folder throws
					// FileNotFoundException, which lands in the catch and leaves no data.
					try {
						InputStream in = getContentResolver().openInputStream(data);

						//copy the shared content into the save location
						File target = resolveInSaveLocation(vDataFileName);
						FileOutputStream writer = new FileOutputStream(target);
						byte[] buffer = new byte[1024];
						int read;
						while ((read = in.read(buffer)) > -1) {
							writer.write(buffer, 0, read);
						}
						writer.flush();

						// Parsing reads the local copy, not the content URI.
						vData = new SharedFileInputStream(target);
						vDataTitle = getString(R.string.file_from_other_app);
					} catch (IOException e) {
						e.printStackTrace();
						vData = null;
					}
				}
				else if(data.getScheme().equals("file")) {
					try {
						// A file URI is read in place, and its full path becomes the envelope
						// name.
						vData = new SharedFileInputStream(data.getPath());
						vDataFileName = data.getPath();
						vDataTitle = getString(R.string.file_from_other_app);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			else if (myIntent.hasExtra("dataBytes")) {
				// Raw bytes keep the timestamp or dataFileName name, so the saved content is named
				// after it.
				vData = new SharedByteArrayInputStream(myIntent.getByteArrayExtra("dataBytes"));
				vDataTitle = getString(R.string.bytes_from_other_app);
			}

			// Any failure above leaves vData null, which also keeps vAuto false.
			if(vData == null) {
				vDataProvided = false;
			}

			//internal request - no result intent
			if(myIntent.hasExtra("internalRequest")) {
				vInternalRequest = myIntent.getBooleanExtra("internalRequest",false);
			}

			//external request - this will cause the result screen to render (default)
			if(myIntent.hasExtra("showResult")) {
				vShowResult = myIntent.getBooleanExtra("showResult",false);
			}

			if(vData != null) {
				vAuto = true;
			}
		}
	}

	/**
	 * Example: with the base at /sdcard/data/nerd.mobileidentity/cms, a name of "../x" resolves to
	 * /sdcard/data/nerd.mobileidentity/x, which lacks the base-plus-separator prefix and is
	 * refused; a name resolving to the base itself is refused as well.
	 */
	private static File resolveInSaveLocation(final String name) throws IOException {
		File base = new File(vSaveLocation).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if(!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new FileNotFoundException(name);
		}
		return target;
	}

	//////////////////////////////////////
	// actions
	//////////////////////////////////////

	private void setupActionHandling() {
		View.OnClickListener actionHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.dataSelectButton:
					selectFile(FILE_DATA_REQUEST);
					break;
				case R.id.continueButton:
					parseEnvelope();
					break;
				case R.id.cancelButton:
					finish();
					break;
				case R.id.openButton:
					// vContentFileName stays null until a parse has completed.
					IO.inspectFile(instance, vContentFileName);
					break;
				case R.id.backButton:
					backButton();
					break;
				}
			}
		};

		wContinueButton.setOnClickListener(actionHandler);
		wCancelButton.setOnClickListener(actionHandler);
		wBackButton.setOnClickListener(actionHandler);
		wOpenButton.setOnClickListener(actionHandler);
		wDataSelectButton.setOnClickListener(actionHandler);
	}

	//////////////////////////////////////
	// file management
	//////////////////////////////////////

	private void selectFile(final int requestType) {
		Intent intent = new Intent(instance.getBaseContext(), FileDialog.class);
		intent.putExtra("START_PATH", "/sdcard");
		//can user select directories or not
		intent.putExtra("SELECTION_MODE", 1);

		instance.startActivityForResult(intent, requestType);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if(requestCode != FILE_DATA_REQUEST)
			return;

		if (resultCode == RESULT_OK) {
			String vFile = intent.getStringExtra("RESULT_PATH");
			try {
				// On a failed open the previous data and name stay as they were.
				vData = new SharedFileInputStream(new File(vFile));
			}
			catch(Exception e) {
				e.printStackTrace();
				Alerts.show(this,getString(R.string.err_could_not_open_file) + " " + vFile);
				return;
			}
			// The picked path replaces the name, so the saved content takes this file's name.
			vDataFileName = vFile;
			wDataLabel.setText(vFile);
		}
		else {
			Alerts.show(this,getString(R.string.file_selection_canceled));
		}
	}

	//////////////////////////////////////
	// parse handling
	//////////////////////////////////////

	private void parseEnvelope() {
		if(vData == null) {
			Alerts.show(this, getString(R.string.err_no_data));
		}
		else {
			// This activity is passed as the PKICMSParseHandler, and envelopeParsingComplete
			// receives the decrypted content and flags.
			PKICMSParse postOffice = new PKICMSParse(this, vData);
			postOffice.run();
		}
	}

	private void backButton() {
		//return results to the caller unless this is an internal request
		if(!vInternalRequest) {
			Intent myIntent = new Intent();
			// The caller gets the saved content as a file URI plus the encrypted, signed and
			// verified flags.
			myIntent.setData(Uri.parse("file://" + vContentFileName));
			myIntent.putExtra("encrypted",vIsEncrypted);
			myIntent.putExtra("signed",vIsSigned);
			myIntent.putExtra("verified",vIsVerified);
			setResult(RESULT_OK,myIntent);
		}

		finish();
	}

	@Override
	public void envelopeParsingComplete(SharedInputStream decryptedData, String extension, Boolean wasEncrypted, Boolean wasSigned, Boolean signatureVerified) {
		vIsEncrypted		= wasEncrypted;
		vIsSigned				= wasSigned;
		vIsVerified			= signatureVerified;

		//save the content under the envelope's name, less ".envelope"
		String name = new File(vDataFileName).getName();
		// Example: an envelope named report.pdf.envelope saves as vSaveLocation + "report.pdf" +
		// extension; any other name keeps its whole last element.
		if(name.endsWith(".envelope")) {
			name = name.substring(0, name.length() - ".envelope".length());
		}
		// The content path joins vSaveLocation with the trimmed name and the extension passed in.
		vContentFileName = vSaveLocation + name + extension;
		// newStream(0, -1) gives a fresh stream over the whole decrypted data, from its start to
		// its end.
		IO.saveFile(vContentFileName, decryptedData.newStream(0, -1));

		// Internal requests always see the result panel; external ones see it unless showResult
		// was false, in which case the result goes straight back.
		if(vInternalRequest || vShowResult) {
			View pkiParse 	= findViewById(R.id.envelopeParse);
			View pkiResult 	= findViewById(R.id.envelopeResults);

			//setup (encrypt) result
			if(wasEncrypted) {
				wEncryptionStatus.setText(getString(R.string.mail_decrypted));
			}
			else {
				wEncryptionStatus.setText(getString(R.string.mail_not_encrypted));
			}

			//setup (signature) result
			if(wasSigned) {
				// Signed content gets one of two messages depending on verification; unsigned
				// content gets a third.
				if(signatureVerified) {
					wSignatureStatus.setText(getString(R.string.valid_signature));
				}
				else {
					wSignatureStatus.setText(getString(R.string.invalid_signature));
				}
			}
			else {
				wSignatureStatus.setText(getString(R.string.mail_not_signed));
			}

			// Swaps the parse panel for the result panel.
			pkiParse.setVisibility(View.GONE);
			pkiResult.setVisibility(View.VISIBLE);
		}
		else {
			backButton();
		}
	}
}
