/*
 * Takes an S/MIME message from the launching intent (a content URI copied into a storage folder, a
 * file URI read in place, or a byte array extra) or from a file picked in a dialog, and runs
 * PKISMIMEParse on it. handleIntent sets vData and the flags first; prepWidgets and
 * setupActionHandling then wire the buttons. When the intent already supplied data, onCreate
 * starts parsing at once. smimeParsingComplete, the PKISMIMEParseHandler callback, stores the body
 * and flags, then either switches to the result view or goes straight to backButton, which returns
 * the saved body's URI to the caller.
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

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.SharedInputStream;
import javax.mail.util.SharedByteArrayInputStream;
import javax.mail.util.SharedFileInputStream;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.helpers.IO;
import nerd.mobileidentity.helpers.Logger;
import nerd.mobileidentity.pki.PKISMIMEParse;
import nerd.mobileidentity.pki.PKISMIMEParseHandler;

public class PKISMIMEParseActivity  extends SherlockFragmentActivity implements PKISMIMEParseHandler {
	/**
	 * Folder for copied shared content and saved bodies; the trailing slash matters because
	 * saveBody appends file names to it directly.
	 */
	private static final String	vSaveLocation		= "/sdcard/data/nerd.mobileidentity/smime/";

	/**
	 * Request code for the file picker; onActivityResult ignores every other code.
	 */
	private static final int	FILE_DATA_REQUEST	= 10000;

	private SharedInputStream vKeyStream;

	private PKISMIMEParseActivity instance;

	private Boolean vCanceled = false;
	/**
	 * Set by handleIntent when the intent yielded a stream, so onCreate parses without waiting for
	 * the continue button.
	 */
	private Boolean vAuto = false;
	/**
	 * When true, backButton sets no result intent, and smimeParsingComplete always shows the
	 * result screen.
	 */
	private Boolean vInternalRequest = false;
	private Boolean vShowResult = true;

	private Button wContinueButton 			= null;
	private Button wCancelButton 				= null;
	private Button wOpenButton 					= null;
	private Button wBackButton      		= null;
	private TextView wEncryptionStatus 	= null;
	private TextView wSignatureStatus 	= null;

	/**
	 * Starts true and is cleared only when handleIntent opened no data; while true the file select
	 * button stays hidden.
	 */
	private Boolean vDataProvided				= true;
	private Button wDataSelectButton 		= null;
	private TextView wDataLabel 				= null;
	private String vDataTitle						= null;
	private String vDataFileName				= null;

	private Boolean vIsEncrypted				= false;
	private Boolean vIsSigned						= false;
	private Boolean vIsVerified					= false;
	private MimeBodyPart vBody					= null;

	/**
	 * Message stream handed to the parser, filled either from the intent or from a picked file.
	 */
	SharedInputStream vData							= null;
	MobileIdentityAccount vAccountCert	= null;
	byte[] vRcpt												= null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Set before anything else because the click listener and selectFile start activities
		// through it.
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_pki_smime_parse);


		getSupportActionBar();

		// Must run before prepWidgets, which reads vDataProvided and vDataTitle, and before the
		// auto parse, which needs vData.
		handleIntent();

		prepWidgets();

		setupActionHandling();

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

		wDataSelectButton	= (Button)findViewById(R.id.dataInspectButton);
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
			// Default name is the current time as year-month-day.hour-minute-second; a
			// dataFileName extra replaces it.
			vDataFileName				= new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss").format(new Date());

			if(myIntent.hasExtra("dataFileName")) {
				vDataFileName = myIntent.getStringExtra("dataFileName");
			}

			//create our smime saving directory (if needed)
			File fSaveLocation = new File(vSaveLocation);
			// Created up front so the content branch can write its copy here.
			fSaveLocation.mkdirs();

			if(myIntent.getData() != null) {
				Uri data = myIntent.getData();

				if(data.getScheme().equals("content")) {
					if(!myIntent.hasExtra("dataFileName")) {
						ContentResolver resolver = this.getContentResolver();
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						// An extension is added only when the caller gave no name, so a type
						// mapping to "txt" yields "<timestamp>.txt".
						String type = mime.getExtensionFromMimeType(resolver.getType(data));
						if (type != null) vDataFileName += "."+type;
					}

					InputStream in = null;

					try {
						in = getContentResolver().openInputStream(data);

						//copy the shared content into the save location
						File target = resolveInSaveLocation(vDataFileName);
						// The target comes from resolveInSaveLocation, so a name that escapes the
						// folder throws FileNotFoundException and leaves vData null; the parser
						// later reads the stored copy rather than the provider stream.
						FileOutputStream writer = new FileOutputStream(target);
						byte[] buffer = new byte[1024];
						int read;
						while ((read = in.read(buffer)) > -1) {
							writer.write(buffer, 0, read);
						}
						writer.flush();
						writer.close();
						in.close();

						vData = new SharedFileInputStream(target);
						vDataTitle = getString(R.string.file_from_other_app);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// Any failure leaves vData null, which clears vDataProvided and shows the
						// select button instead of parsing.
						vData = null;
					} catch (IOException e) {
						e.printStackTrace();
						vData = null;
					}
				}
				else if(data.getScheme().equals("file")) {
					try {
						vData = new SharedFileInputStream(data.getPath());
						vDataTitle = getString(R.string.file_from_other_app);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			else if (myIntent.hasExtra("dataBytes")) {
				// Only reached when the intent has no data URI; the bytes are parsed from memory.
				vData = new SharedByteArrayInputStream(myIntent.getByteArrayExtra("dataBytes"));
				vDataTitle = getString(R.string.bytes_from_other_app);
			}

			if(vData == null) {
				vDataProvided = false;
			}

			//internal request - no file export and no result intent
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
	 * Both paths are canonicalised, so ".." segments and links are resolved before the prefix
	 * check. Requiring the separator after the base rejects siblings such as "/x/smime2/f" for
	 * base "/x/smime", and a name like "." that resolves to the folder itself.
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
				case R.id.dataInspectButton:
					selectFile(FILE_DATA_REQUEST);
					break;
				case R.id.continueButton:
					parseEnvelope();
					break;
				case R.id.cancelButton:
					finish();
					break;
				case R.id.openButton:
					// Saves the parsed body and passes its URI on; saveBody returns null when
					// nothing was parsed or writing failed.
					IO.inspectFile(instance, saveBody());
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
		// The picker opens at /sdcard and reports back to onActivityResult with the given request
		// code.
		intent.putExtra("START_PATH", "/sdcard");
		//can user select directories or not
		intent.putExtra("SELECTION_MODE", 1);

		instance.startActivityForResult(intent, requestType);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Same as requestCode != FILE_DATA_REQUEST.
		if(requestCode < FILE_DATA_REQUEST || requestCode > FILE_DATA_REQUEST)
			return;

		if (resultCode == RESULT_OK) {
			String vFile = intent.getStringExtra("RESULT_PATH");
			try {
				// On failure an alert names the path and the existing vData stays unchanged.
				vKeyStream = new SharedFileInputStream(new File(vFile));
			}
			catch(Exception e) {
				e.printStackTrace();
				Alerts.show(this,getString(R.string.err_could_not_open_file) + " " + vFile);
				return;
			}
			switch(requestCode) {
			case FILE_DATA_REQUEST:
				Logger.log("file selected: " + vFile);
				// The picked file replaces any earlier data; parsing waits for the continue
				// button.
				vData = vKeyStream;
				wDataLabel.setText(vFile);
				break;
			}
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
			Alerts.show(this, getString(R.string.err_choose_smime_file));
		}
		else {
			// The activity passes itself as handler so the parser can report through
			// smimeParsingComplete.
			PKISMIMEParse postOffice = new PKISMIMEParse(this,vData);
			postOffice.run();
		}
	}

	private void backButton() {
		//return results to the caller unless this is an internal request
		if(!vInternalRequest) {
			// The result carries the saved body's URI, or null, together with the three parse
			// flags.
			Intent myIntent = new Intent();

			//if there is data worth saving, save it
			myIntent.setData(saveBody());

			//return the results
			myIntent.putExtra("encrypted",vIsEncrypted);
			myIntent.putExtra("signed",vIsSigned);
			myIntent.putExtra("verified",vIsVerified);
			setResult(RESULT_OK,myIntent);
		}

		finish();
	}

	//writes the parsed body to the save location; null when there is none
	private Uri saveBody() {
		if(vBody != null) {
				FileOutputStream writer;
				// Produces "incoming.<timestamp>.mime"; two saves within the same second write to
				// the same file.
				String fn = new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss").format(new Date());

				fn = "incoming." + fn + ".mime";

				try {
					//write the parsed body to the save location
					writer = new FileOutputStream(vSaveLocation + fn);
					vBody.writeTo(writer);
					writer.close();

					return Uri.parse("file://" + vSaveLocation + fn);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (MessagingException e) {
					e.printStackTrace();
				}
		}
		return null;
	}

	@Override
	public void smimeParsingComplete(MimeBodyPart body,Boolean encrypted,Boolean signed,Boolean verified) {
		// Kept so backButton and the open button can use them after the callback returns.
		vBody 					= body;
		vIsEncrypted			= encrypted;
		vIsSigned				= signed;
		vIsVerified				= verified;
		
		// Internal requests always see the result screen; external ones with showResult false
		// return to the caller at once.
		if(vInternalRequest || vShowResult) {
			// get our various rendering views
			View pkiParse 	= findViewById(R.id.envelopeParse);
			View pkiResult 	= findViewById(R.id.envelopeResults);

			//the message and data containers are not used here
			View mssgRender = findViewById(R.id.messageContainer);
				mssgRender.setVisibility(View.GONE);
			View dataRender = findViewById(R.id.envelopedDataContainer);
				dataRender.setVisibility(View.GONE);

			//setup (encrypt) result
			if(encrypted) {
				wEncryptionStatus.setText(getString(R.string.mail_decrypted));
			}
			else {
				wEncryptionStatus.setText(getString(R.string.mail_not_encrypted));
			}

			//setup (signature) result
			if(signed) {
				// The verified flag is consulted only for signed messages; unsigned ones always
				// read as not signed.
				if(verified) {
					wSignatureStatus.setText(getString(R.string.valid_signature));
				}
				else {
					wSignatureStatus.setText(getString(R.string.invalid_signature));
				}
			}
			else {
				wSignatureStatus.setText(getString(R.string.mail_not_signed));
			}

			//great! now we have a screen setup and ready to show
			pkiParse.setVisibility(View.GONE);
			pkiResult.setVisibility(View.VISIBLE);
		}
		else {
			// Returns the result and finishes without showing anything.
			backButton();
		}
	}
}
