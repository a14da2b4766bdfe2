/*
 * Collects the content to attach, the sending account and its certificate, a recipient certificate
 * and the mail fields, then builds a signed and/or encrypted S/MIME mail through PKISMIMECreate.
 * onCreate runs handleIntent before prepWidgets, because prepWidgets shows the data title that
 * handleIntent works out from the launching intent. Button clicks start picker activities, and
 * their results come back through onActivityResult into the shared fields vData, vDataFileName,
 * vAccountCert and vRcptCert. createEnvelope checks the form and runs PKISMIMECreate with this
 * activity as handler; smimeCreationComplete may save the finished message and then switches to
 * the result layout.
 */
package nerd.mobileidentity.pki.actions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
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
import java.util.ArrayList;
import java.util.Date;

import javax.mail.internet.MimeMessage;
import javax.mail.util.SharedByteArrayInputStream;
import javax.mail.util.SharedFileInputStream;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.accounts.MobileIdentityAccountListActivity;
import nerd.mobileidentity.certificates.LocalCertificate;
import nerd.mobileidentity.certificates.LocalCertificateListActivity;
import nerd.mobileidentity.email.EmailAccount;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.modules.MobileIdentityModuleManager;
import nerd.mobileidentity.pki.PKISMIMECreate;
import nerd.mobileidentity.pki.PKISMIMECreateHandler;

public class PKISMIMECreateActivity 
		extends SherlockFragmentActivity 
		implements PKISMIMECreateHandler {
	
	/**
	 * onActivityResult tests the three FILE_* codes (10000 to 10002) as one range with >= and <=,
	 * so any new file request code must stay inside that range or get its own branch.
	 */
	private final static int 	FILE_DATA_REQUEST 	= 10000;
	private final static int	FILE_CERT_REQUEST	= 10001;
	private final static int	FILE_RCPT_REQUEST	= 10002;
	private final static int	CERTIFICATE_REQUEST	= 10011;
	private final static int	RCPT_CERTIFICATE_REQUEST = 10012;
	
	/**
	 * Holds data copied from content URIs and saved .mime files; handleIntent only accepts a
	 * caller-chosen dataFileName that resolves inside this directory.
	 */
	private final static String vSaveLocation = "/sdcard/data/nerd.mobileidentity/smime/";
	
	private Boolean vCanceled		= false;
	private Boolean vAuto			= false;
	
	private Button 	wContinueButton	= null;
	private Button 	wCancelButton	= null;

	/**
	 * When true, the data button previews the current data; when false, it opens the file picker
	 * instead.
	 */
	private Boolean vDataProvided = true;
	
	private Button 	wDataInspectButton	= null;
	private Button 	wCertSelectButton	= null;
	private Button 	wRcptSelectButton	= null;
	private Button 	wBackButton			= null;
	private TextView wEmailPath			= null;
	
	private Spinner	wAccountSpinner	= null;
	private EditText wSubjectField	= null;
	private EditText wMessageField	= null;
	private EditText wToField		= null;
	
	private TextView wDataLabel	= null;
	private TextView wCertLabel	= null;
	private TextView wRcptLabel	= null;
	
	private CheckBox wSignToggle		= null;
	private CheckBox wEncryptToggle		= null;
	private CheckBox wSaveToggle		= null;
	
	private View wSignView			= null;
	private View wEncryptView		= null;

	/**
	 * vDataFileName is the single attachment path given to PKISMIMECreate, and also the base name
	 * of the saved .mime copy.
	 */
	private String vDataTitle = null;
	private String vDataFileName = null;
	private Uri vDataUri = null;
	private InputStream vData	= null;
	
	private String vCertFile = null;
	private String vRcptFile = null;
	
	/**
	 * Only used to check that a picked file can be opened; it is closed again at once.
	 */
	private InputStream vKeyStream;
	
	/**
	 * Lets the anonymous listeners below reach the activity, since `this` inside them is the
	 * listener.
	 */
	private PKISMIMECreateActivity instance;

	MobileIdentityAccount vAccountCert	= null;
	LocalCertificate vRcptCert	= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_pki_smime_create);
		getSupportActionBar();
		handleIntent();
		prepWidgets();
		setupActionHandling();
		if (vAuto) createEnvelope();
	}

	private void prepWidgets() {
		wContinueButton 	= (Button) 	findViewById(R.id.continueButton);
		wCancelButton 		= (Button) 	findViewById(R.id.cancelButton);
		wBackButton			= (Button)	findViewById(R.id.backButton);
		
		wDataInspectButton	= (Button) 	findViewById(R.id.dataInspectButton);
		wCertSelectButton	= (Button) 	findViewById(R.id.certSelectButton);
		wRcptSelectButton	= (Button) 	findViewById(R.id.rcptSelectButton);

		wSubjectField	= (EditText)	findViewById(R.id.subjectField);
		wMessageField	= (EditText)	findViewById(R.id.messageField);
		wToField 		= (EditText)	findViewById(R.id.toField);
		
		wAccountSpinner = (Spinner)		findViewById(R.id.fromSpinner);
		// Loads the email accounts into the sender spinner and selects the last one; if the list
		// is empty nothing is selected, and createEnvelope passes a null account on.
		EmailAccount requery = new EmailAccount(this);
		ArrayList<EmailAccount> dataList = requery.getList(this);
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ArrayAdapter<EmailAccount> accountAdapter = new ArrayAdapter(this, 
                android.R.layout.simple_spinner_item, dataList);
		accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountAdapter.notifyDataSetChanged();
		wAccountSpinner.setAdapter(accountAdapter);
		if (dataList.size() > 0)
			wAccountSpinner.setSelection(dataList.size() - 1);

		wRcptLabel	= (TextView)	findViewById(R.id.rcptSelectedText);
		wDataLabel	= (TextView)	findViewById(R.id.dataSelectedText);
		wCertLabel	= (TextView)	findViewById(R.id.certSelectedText);
		wEmailPath	= (TextView)	findViewById(R.id.emailPath);

		wSignToggle		= (CheckBox)	findViewById(R.id.checkSign);
		wEncryptToggle	= (CheckBox)	findViewById(R.id.checkEncrypt);
		wSaveToggle		= (CheckBox)	findViewById(R.id.checkSave);
		
		wSignView		= findViewById(R.id.signView);
		wEncryptView	= findViewById(R.id.encryptView);
		
		// vDataTitle is always set when handleIntent saw an intent, so this label starts as a file
		// name, a caller title or a "select" prompt.
		if (vDataTitle != null) wDataLabel.setText(vDataTitle);
	}
	
	private void handleIntent() {
		if (getIntent() != null) {
			Intent myIntent = getIntent();
			// Default name is a timestamp in yyyy-MM-dd.HH-mm-ss form with no extension; it is
			// kept unless a valid dataFileName extra replaces it.
			this.vDataFileName = new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss").format(new Date());
			
			boolean namedByCaller = false;
			// A relative name is resolved against vSaveLocation, e.g. "notes.txt" becomes
			// vSaveLocation/notes.txt; a name such as "../x" resolves outside it, fails the check,
			// and the timestamp name is used instead.
			if (myIntent.hasExtra("dataFileName")) {
				String requested = myIntent.getStringExtra("dataFileName");
				File requestedFile = (requested == null) ? null : new File(requested);
				if (requestedFile != null && !requestedFile.isAbsolute()) {
					requestedFile = new File(vSaveLocation, requested);
				}
				if (requestedFile != null && isInsideSaveLocation(requestedFile)) {
					this.vDataFileName = requestedFile.getPath();
					namedByCaller = true;
				} else {
					this.vDataFileName = vSaveLocation + this.vDataFileName;
				}
			} else {
				this.vDataFileName = vSaveLocation + this.vDataFileName;
			}
			// Creates the directory before any copy or .mime file is written into it.
			new File(vSaveLocation).mkdirs();
			
			if (myIntent.getData() != null && myIntent.getData().getPath() != null) {
				Uri data = myIntent.getData();
				vDataUri = data;
				if (data.getScheme().equals("content")) {
					// An extension from the content MIME type is added only to the generated name;
					// a name chosen by the caller is kept as given.
					if (!namedByCaller) {
						ContentResolver cr = getContentResolver();
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						String type = mime.getExtensionFromMimeType(cr.getType(data));
						if (type != null) this.vDataFileName += "." + type;
					}
					try {
						// A content URI gives no direct file path, so the stream is copied into
						// vDataFileName and the data is read back from that copy; any failure
						// leaves vData null, and the check below then marks the data as not
						// provided.
						InputStream is = getContentResolver().openInputStream(data);
						FileOutputStream fos = new FileOutputStream(vDataFileName);
						
						byte[] data_bytes = new byte[1024];
						int read;
						while ((read = is.read(data_bytes)) > -1) {
							fos.write(data_bytes, 0, read);
						}
						fos.flush();
						fos.close();
						is.close();
						vData = new SharedFileInputStream(vDataFileName);
						vDataTitle = this.getString(R.string.file_from_other_app);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						vData = null;
					} catch (IOException e) {
						e.printStackTrace();
						vData = null;
					}
				} else if (data.getScheme().equals("file")) {
					// File URIs are used in place without a copy, so vDataFileName now points
					// outside vSaveLocation and a saved .mime ends up beside the source file.
					vDataFileName = data.getPath();
					try {
						vData = new SharedFileInputStream(data.getPath());
						vDataTitle = this.getString(R.string.file_from_other_app);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else if (myIntent.hasExtra("dataBytes")) {
				// Raw bytes stay in memory, and vDataUri stays null, so inspectData cannot preview
				// them; vDataFileName keeps the generated save-location name.
				vData = new SharedByteArrayInputStream(myIntent.getByteArrayExtra("dataBytes"));
				vDataTitle = this.getString(R.string.bytes_from_other_app);
			} else {
				vDataProvided = false;
			}
			// Title order: a prompt when no data could be opened, then the caller's dataTitle,
			// then the data file name, then a fixed fallback text.
			if (vData == null) {
				vDataProvided = false;
				vDataTitle = this.getString(R.string.select);
			} else if (myIntent.hasExtra("dataTitle")) {
				vDataTitle = myIntent.getStringExtra("dataTitle");
			} else if (vDataFileName != "") {
				vDataTitle = vDataFileName;
			} else {
				vDataTitle = this.getString(R.string.title_for_data_not_provided);
			}
		}
	}
	
	/**
	 * The separator is appended so that a sibling such as ".../smime2/a" does not pass a prefix
	 * test against ".../smime"; canonical paths collapse "..". An IOException counts as outside.
	 */
	private static boolean isInsideSaveLocation(File file) {
		try {
			String base = new File(vSaveLocation).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * One listener serves all six buttons and dispatches on the view id.
	 */
	private void setupActionHandling() {
		View.OnClickListener actionHandler = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.dataInspectButton:
						if (vDataProvided) {
							inspectData();
						} else {
							selectFile(FILE_DATA_REQUEST);
						}
						break;
					case R.id.continueButton:
						createEnvelope();
						break;
					case R.id.cancelButton:
						finish();
						break;
					case R.id.certSelectButton:
						selectCertificate();
						break;
					case R.id.rcptSelectButton:
						selectRecipientCertificate();
						break;
					case R.id.backButton:
						finish();
						break;
				}
			}
		};
		wContinueButton.setOnClickListener(actionHandler);
		wCancelButton.setOnClickListener(actionHandler);
		wDataInspectButton.setOnClickListener(actionHandler);
		wCertSelectButton.setOnClickListener(actionHandler);
		wRcptSelectButton.setOnClickListener(actionHandler);
		wBackButton.setOnClickListener(actionHandler);
		
		// Checking sign or encrypt shows its options section and changes the checkbox text;
		// unchecking hides the section again.
		wSignToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					wSignView.setVisibility(View.VISIBLE);
					wSignToggle.setText(PKISMIMECreateActivity.this.getString(R.string.sign_data_using));
				} else 	{
					wSignView.setVisibility(View.GONE);
					wSignToggle.setText(PKISMIMECreateActivity.this.getString(R.string.sign_data));
				}
			}
		});
		wEncryptToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					wEncryptView.setVisibility(View.VISIBLE);
					wEncryptToggle.setText(PKISMIMECreateActivity.this.getString(R.string.encrypt_data_for));
				} else 	{
					wEncryptView.setVisibility(View.GONE);
					wEncryptToggle.setText(PKISMIMECreateActivity.this.getString(R.string.encrypt_data));
				}
			}
		});
		
		wToField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// A recipient certificate for another address gives way to the typed one
				if (vRcptCert != null && vRcptCert.getEmail() != null && !vRcptCert.hasEmail(s.toString())) {
					vRcptCert = null;
					wRcptLabel.setText(getString(R.string.no_recipient_selected));
				}
				// Runs on every edit of the To field and queries the whole local certificate list,
				// taking the first certificate whose hasEmail matches the text typed so far.
				if (vRcptCert == null) {
					LocalCertificate requery = new LocalCertificate(instance);
					ArrayList<LocalCertificate> dataList = requery.getList(instance);
					for(LocalCertificate c: dataList) {
						if (c.hasEmail(s.toString())) {
							vRcptCert = c;
							wRcptLabel.setText(vRcptCert.getListMain());
							break;
						}
					}
				}
			}
		});
	}
	
	/**
	 * The account list returns the chosen module name and account index as extras, which
	 * onActivityResult reads.
	 */
	private void selectCertificate() {
		Intent myIntent = new Intent();
		myIntent.setClass(this, MobileIdentityAccountListActivity.class);
		myIntent.putExtra("returnSelected", true);
		myIntent.putExtra("filterWithPKI", true);
		startActivityForResult(myIntent, CERTIFICATE_REQUEST);
	}

	private void selectRecipientCertificate() {
		Intent myIntent = new Intent();
		myIntent.setClass(this, LocalCertificateListActivity.class);
		myIntent.putExtra("returnSelected", true);
		startActivityForResult(myIntent, RCPT_CERTIFICATE_REQUEST);
	}

	private void selectFile(int requestType) {
		// FileDialog starts at /sdcard with SELECTION_MODE 1, and its path comes back as
		// RESULT_PATH under the given request code.
		Intent intent = new Intent(instance.getBaseContext(), FileDialog.class);
		intent.putExtra("START_PATH", "/sdcard");
		intent.putExtra("SELECTION_MODE", 1);
		instance.startActivityForResult(intent, requestType);
	}	

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == CERTIFICATE_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				String vModule = intent.getStringExtra("module");
				// The account is resolved by module name plus index; a missing index defaults to
				// 0.
				vAccountCert = MobileIdentityModuleManager.instance.getModule(vModule).getAccount(this, intent.getIntExtra("account", 0));
				wCertLabel.setText(vAccountCert.getAlias());
			}
		} else if (requestCode == RCPT_CERTIFICATE_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				vRcptCert = new LocalCertificate(this, intent.getIntExtra("id", 0));
				wRcptLabel.setText(vRcptCert.getListMain());
				// Fills the To field only when it is empty, so an address the user typed is not
				// overwritten.
				if (wToField.getText().length() == 0 && vRcptCert.getEmail() != null) {
					wToField.setText(vRcptCert.getEmail());
				}
			}
		} else if ((requestCode >= FILE_DATA_REQUEST) && (requestCode <= FILE_RCPT_REQUEST)) {
			if (resultCode == Activity.RESULT_OK) {
				String vFile = intent.getStringExtra("RESULT_PATH");
				
				// Try to read it first
				try {
					// Opening and closing the file proves it is readable before any state changes;
					// a failure shows an alert and leaves the earlier selection in place.
					vKeyStream = new FileInputStream(vFile);
					vKeyStream.close();
				} catch (Exception e) {
					e.printStackTrace();
					Alerts.show(this, getString(R.string.err_could_not_open_file) + " " + vFile);
					return;
				}
				
				if (requestCode == FILE_DATA_REQUEST) {
					try {
						// The old data stream is closed before it is replaced, so switching files
						// leaves no stream open.
						if (vData != null) vData.close();
						vData = new SharedFileInputStream(new File(vFile));
					} catch (IOException e) {
						e.printStackTrace();
						Alerts.show(this, getString(R.string.err_could_not_access_file));
						return;
					} 
					vDataFileName = vFile;
					vDataUri = Uri.fromFile(new File(vFile));
					wDataLabel.setText(vDataFileName);
					vDataTitle = vDataFileName;
					// From here on the data button previews the picked file instead of opening the
					// picker.
					vDataProvided = true;
					wDataInspectButton.setText(getString(R.string.inspect));
				} else if (requestCode == FILE_RCPT_REQUEST) {
					// Recipient and certificate files are only stored and shown on their labels
					// here.
					vRcptFile = vFile;
					wRcptLabel.setText(vRcptFile);
				} else if (requestCode == FILE_CERT_REQUEST) {
					vCertFile = vFile;
					wCertLabel.setText(vCertFile);
				}
			} else {
				// This cancel alert covers all three file request codes alike.
				Alerts.show(this, getString(R.string.file_selection_canceled));
			}
		}
	}
	
	private void inspectData() {
		if (vDataUri != null) {
			try {
				// Previews through any app that handles ACTION_VIEW for the URI; if starting it
				// throws, for example when no app matches, an alert is shown instead.
				Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
				myIntent.setData(vDataUri);
				startActivity(myIntent);
			} catch (Exception e) {
				Alerts.show(this, getString(R.string.err_no_apps_preview));				
			}
		} else Alerts.show(this, getString(R.string.err_cannot_preview));
	}

	private void createEnvelope() {
		// The checks run in order and only the first failure is reported, so the user fixes one
		// problem per tap.
		if (wToField.getText().toString().length() == 0) {
			Alerts.show(this, getString(R.string.err_receiver));
		} else if (wSubjectField.getText().toString().length() == 0) {
			Alerts.show(this, getString(R.string.err_subject));
		} else if (wMessageField.getText().toString().length() == 0) {
			Alerts.show(this, getString(R.string.err_message));
		} else if (!(wSignToggle.isChecked() || wEncryptToggle.isChecked())) {
			Alerts.show(this, getString(R.string.err_sign_or_encrypt_mail));
		} else if (wSignToggle.isChecked() && vAccountCert == null) {
			Alerts.show(this, getString(R.string.err_select_certificate));
		} else if (wEncryptToggle.isChecked() && vRcptCert == null) {
			Alerts.show(this, getString(R.string.err_select_recipient));
		} else {
			// Clears a certificate whose option is unchecked, so a stale selection does not sign
			// or encrypt the mail.
			if (!wSignToggle.isChecked()) vAccountCert = null;
			if (!wEncryptToggle.isChecked()) vRcptCert = null;

			// filenames stays null when no data is held, so the mail is built without an
			// attachment.
			String[] filenames = null;
			if (vData != null) {
				filenames = new String[1];
				filenames[0] = vDataFileName;
			}
			PKISMIMECreate postOffice = new PKISMIMECreate(
											this, 
											vAccountCert, 
											vRcptCert, 
											(EmailAccount) wAccountSpinner.getSelectedItem(),
											wToField.getText().toString(), 
											wSubjectField.getText().toString(), 
											wMessageField.getText().toString(), 
											filenames, 
											true);
			postOffice.run();
		}
	}
	
	/**
	 * After the sent alert, the message is written only when the save box is checked. ".mime" is
	 * appended to the data file name, e.g. /path/a.pdf becomes /path/a.pdf.mime; a null or empty
	 * name gets a fresh timestamp under vSaveLocation. A write failure shows an alert but still
	 * reaches the layout switch below.
	 */
	public void smimeCreationComplete(MimeMessage smimeMessage) {
		Alerts.show(this, getString(R.string.mail_sent));
		if (wSaveToggle.isChecked()) {
			try {
				if (vDataFileName == null || vDataFileName.length() == 0) {
					vDataFileName = new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss").format(new Date());
					vDataFileName = vSaveLocation + vDataFileName;
				}
				try (FileOutputStream out = new FileOutputStream(vDataFileName+".mime")) {
					smimeMessage.writeTo(out);
				}
				wEmailPath.setText(vDataFileName+".mime");
			} catch (Exception e) {
				e.printStackTrace();
				Alerts.show(this, getString(R.string.err_could_not_access_file) + " " + vDataFileName + ".mime");
			}
		}
		
		// Hides the form and shows the result view, which also displays the saved path when there
		// is one.
		View generator = findViewById(R.id.layoutCreate);
		View result = findViewById(R.id.layoutResult);
		generator.setVisibility(View.GONE);
		result.setVisibility(View.VISIBLE);
	}
}
