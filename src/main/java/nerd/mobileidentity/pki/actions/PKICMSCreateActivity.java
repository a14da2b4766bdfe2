/*
 * Builds an envelope from input data by optionally signing it with a chosen account and optionally
 * encrypting it for a chosen recipient certificate. handleIntent gathers the data from a
 * byte-array extra, a content URI (copied into the save directory first) or a file URI; if none
 * works, the file picker fills it later through onActivityResult. createEnvelope validates the
 * choices and passes them to PKICMSCreate with this activity as the handler.
 * envelopeCreationComplete saves the result as "<data file name>.envelope". It then either returns
 * that path to the caller and finishes, or, for internal requests, shows the path on the result
 * layout, where it can be sent.
 */
package nerd.mobileidentity.pki.actions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lamerman.FileDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.internet.SharedInputStream;
import javax.mail.util.SharedByteArrayInputStream;
import javax.mail.util.SharedFileInputStream;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.accounts.MobileIdentityAccountListActivity;
import nerd.mobileidentity.certificates.LocalCertificate;
import nerd.mobileidentity.certificates.LocalCertificateListActivity;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.helpers.IO;
import nerd.mobileidentity.modules.MobileIdentityModuleManager;
import nerd.mobileidentity.pki.PKICMSCreate;
import nerd.mobileidentity.pki.PKICMSCreateHandler;
import nerd.mobileidentity.pki.PKIErrors;

/**
 * 
 * PKICMSCreateActivity.java - This class provides UI for creating an envelope.
 * <br />
 * 
 * Intent options are:
 * 
 * intent data - URI where the data is located dataTitle - Title for data
 * dataFileName - The filename for located data dataBytes - bytes representing
 * the data for the envelope
 * 
 * internalRequest - show the result on this screen instead of returning it to
 * the caller
 * 
 */

public class PKICMSCreateActivity extends SherlockFragmentActivity implements PKICMSCreateHandler
{

	/**
	 * The three file-picker codes are contiguous: onActivityResult treats the whole range 10000 to
	 * 10002 as file results, so a new file request code must stay inside it and any other code
	 * outside it.
	 */
	private static final int FILE_DATA_REQUEST = 10000;

	private static final int FILE_CERT_REQUEST = 10001;

	private static final int FILE_RCPT_REQUEST = 10002;

	/**
	 * Account and recipient picker codes lie outside the file range, so onActivityResult routes
	 * them to their own branches.
	 */
	private static final int CERTIFICATE_REQUEST = 10011;

	private static final int RCPT_CERTIFICATE_REQUEST = 10012;

	private PKICMSCreateActivity instance;

	/**
	 * Holds a picked file only long enough to open and close it once as a readability check.
	 */
	private InputStream vKeyStream;

	private Boolean vCanceled = false;

	private Boolean vAuto = false;

	private Boolean vInternalRequest = false;

	private Button wContinueButton = null;

	private Button wCancelButton = null;

	/**
	 * True while there is data to wrap; false relabels the data button "Select", so a click opens
	 * the file picker instead of inspecting.
	 */
	private Boolean vDataProvided = true;

	private Button wDataInspectButton = null;

	private Button wCertSelectButton = null;

	private Button wRcptSelectButton = null;

	private Button wSendButton = null;

	private Button wBackButton = null;

	private TextView wDataLabel = null;

	private TextView wCertLabel = null;

	private TextView wRcptLabel = null;

	private TextView wEnvelopePath = null;

	private CheckBox wSignToggle = null;

	private CheckBox wEncryptToggle = null;

	private View wSignView = null;

	private View wEncryptView = null;

	private String vDataTitle = null;

	private String vDataFileName = null;

	private String vEnvelopeFileName = null;

	/**
	 * Content-provider copies are written here, and byte-array data is named under it, so
	 * envelopes for those inputs are saved in this directory too.
	 */
	private static final String vSaveLocation = "/sdcard/data/nerd.mobileidentity/cms/";

	private Uri vDataUri = null;

	/**
	 * Input handed to PKICMSCreate; null means no usable data, which createEnvelope rejects with
	 * an alert.
	 */
	private SharedInputStream vData = null;

	private String vCertFile = null;

	private String vRcptFile = null;

	/**
	 * Signing account from the account picker; createEnvelope nulls it when signing is unchecked,
	 * so an earlier selection is not passed on.
	 */
	MobileIdentityAccount vAccountCert = null;

	/**
	 * Recipient from the certificate picker; createEnvelope nulls it when encryption is unchecked.
	 */
	LocalCertificate vRcptCert = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		instance = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_pki_envelope_create);

		getSupportActionBar();

		// handleIntent must run before prepWidgets, which reads the vDataProvided and vDataTitle
		// values it sets; setupActionHandling needs the widgets that prepWidgets finds.
		handleIntent();

		prepWidgets();
		setupActionHandling();

		if (vAuto)
			createEnvelope();
	}

	private void prepWidgets()
	{
		wContinueButton = (Button) findViewById(R.id.continueButton);
		wCancelButton = (Button) findViewById(R.id.cancelButton);
		wDataInspectButton = (Button) findViewById(R.id.dataInspectButton);
		wCertSelectButton = (Button) findViewById(R.id.certSelectButton);
		wRcptSelectButton = (Button) findViewById(R.id.rcptSelectButton);
		wSendButton = (Button) findViewById(R.id.sendButton);
		wBackButton = (Button) findViewById(R.id.backButton);
		wRcptLabel = (TextView) findViewById(R.id.rcptSelectedText);
		wDataLabel = (TextView) findViewById(R.id.dataSelectedText); // Data
		// selection
		wCertLabel = (TextView) findViewById(R.id.certSelectedText);
		wEnvelopePath = (TextView) findViewById(R.id.envelopePath);
		wSignToggle = (CheckBox) findViewById(R.id.checkSign);
		wEncryptToggle = (CheckBox) findViewById(R.id.checkEncrypt);
		wSignView = findViewById(R.id.signView);
		wEncryptView = findViewById(R.id.encryptView);

		// The label reflects what a click will do: inspect existing data or select a file.
		if (vDataProvided == false)
			wDataInspectButton.setText("Select");

		if (vDataTitle != null)
			wDataLabel.setText(vDataTitle);
	}

	private void handleIntent()
	{
		if (getIntent() == null)
			return;
		Intent myIntent = getIntent();
		// The default base name is the current time in the pattern yyyy-MM-dd.HH-mm-ss; a
		// dataFileName extra replaces it.
		vDataFileName = new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss").format(new Date());

		if (myIntent.hasExtra("dataFileName"))
			vDataFileName = myIntent.getStringExtra("dataFileName");

		// Ensure we have a place to store copied data
		new File(vSaveLocation).mkdirs();

		// Obtain the data from intent extras (either URI or byte array)
		if (myIntent.getData() == null || myIntent.getData().getPath() == null)
		{
			// Without a usable URI, data may arrive as bytes. These are not copied to disk, but
			// the save location is prefixed to the name so the envelope is written under it.
			if (myIntent.hasExtra("dataBytes"))
			{
				vData = new SharedByteArrayInputStream(myIntent.getByteArrayExtra("dataBytes"));
				vDataFileName = vSaveLocation + vDataFileName;
				vDataTitle = getString(R.string.bytes_from_other_app);
			}
			else
			{
				// No data from any source; the user has to pick a file.
				vDataProvided = false;
			}
		}
		else
		{
			Uri data = myIntent.getData();
			// Kept for inspectData, which opens this original URI rather than the local copy.
			vDataUri = data;

			// Content provider data has to be copied somewhere before we can
			// handle it
			if (data.getScheme().equals("content"))
			{
				// First we try and set the correct filename for this app based
				// on its mime type
				if (!myIntent.hasExtra("dataFileName"))
				{
					ContentResolver resolver = getContentResolver();
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					// The MIME type is mapped to an extension, e.g. "application/pdf" gives "pdf";
					// an unknown type yields null and the name keeps no extension.
					String type = mime.getExtensionFromMimeType(resolver.getType(data));

					if (type != null) vDataFileName += "." + type;
				}

				// Now we try and copy the file so that we can work with it
				try
				{

					File saveDir = new File(vSaveLocation);
					File target = new File(saveDir, vDataFileName);
					// A name such as "../x" resolves outside saveDir and is rejected before
					// anything is written. The trailing separator stops a sibling directory whose
					// name merely starts with the same path from passing.
					if (!target.getCanonicalPath().startsWith(saveDir.getCanonicalPath() + File.separator))
						throw new IOException("Invalid file name: " + vDataFileName);

					InputStream intentData = getContentResolver().openInputStream(data);
					FileOutputStream writer = new FileOutputStream(target);
					// The copy uses a 1 KiB buffer; read returns -1 at end of stream, which ends
					// the loop.
					byte[] buffer = new byte[1024 * 1];
					int read;

					while ((read = intentData.read(buffer)) > -1)
					{
						writer.write(buffer, 0, read);
					}

					writer.flush();
					writer.close();
					intentData.close();

					// From here the copy, not the provider URI, is the data; vDataFileName becomes
					// its full path, so the envelope lands next to it.
					vData = new SharedFileInputStream(target);
					vDataFileName = target.getPath();
					vDataTitle = getString(R.string.file_from_other_app);

				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
					// A failed copy leaves vData null, which the block below turns into
					// vDataProvided = false.
					vData = null;
				} catch (IOException e)
				{
					e.printStackTrace();
					vData = null;
				}
			}
			else if (data.getScheme().equals("file"))
			{
				// File URIs are read in place, so the envelope is saved beside the source file as
				// "<path>.envelope".
				vDataFileName = data.getPath();
				try
				{
					vData = new SharedFileInputStream(data.getPath());
					vDataTitle = getString(R.string.file_from_other_app);
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Intent setup for UI
		if (vData == null)
		{
			// With no data the UI asks for a file. Otherwise the title is the dataTitle extra if
			// present, else the file name, else a placeholder string.
			vDataProvided = false;
		}
		else if (myIntent.hasExtra("dataTitle"))
		{
			vDataTitle = myIntent.getStringExtra("dataTitle");
		}
		else if (vDataFileName != null)
		{
			vDataTitle = vDataFileName;
		}
		else
		{
			vDataTitle = getString(R.string.title_for_data_not_provided);
		}

		// Internal requests show the result on this screen instead of
		// returning it to the caller
		if (myIntent.hasExtra("internalRequest") && myIntent.getBooleanExtra("internalRequest", false))
		{
			// getBooleanExtra defaults to false, so the extra must be present and true for the
			// result to stay on this screen.
			vInternalRequest = true;
		}
	}

	private void setupActionHandling()
	{
		// Handles any click within the main view
		View.OnClickListener actionHandler = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// One listener serves all seven buttons, dispatching on the clicked view's id.
				switch (v.getId())
				{
				case R.id.dataInspectButton:
					// The same button either inspects the current data or opens the picker under
					// FILE_DATA_REQUEST.
					if (vDataProvided)
						inspectData();
					else
						selectFile(FILE_DATA_REQUEST);

					break;

				case R.id.continueButton:
					createEnvelope();
					break;

				// *** CANCEL button
				case R.id.cancelButton:
					finish();
					break;

				case R.id.certSelectButton:
					selectCertificate();
					break;

				case R.id.rcptSelectButton:
					selectRecipientCertificate();
					break;

				case R.id.sendButton:
					sendEnvelope();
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
		wSendButton.setOnClickListener(actionHandler);
		wBackButton.setOnClickListener(actionHandler);
		// Each toggle only shows or hides its selection section and relabels itself; an existing
		// selection survives unchecking until createEnvelope drops it.
		wSignToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					wSignView.setVisibility(View.VISIBLE);
					wSignToggle.setText(getString(R.string.sign_data_using));
				}
				else
				{
					wSignView.setVisibility(View.GONE);
					wSignToggle.setText(getString(R.string.sign_data));
				}

			}

		});

		wEncryptToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					wEncryptView.setVisibility(View.VISIBLE);
					wEncryptToggle.setText(getString(R.string.encrypt_data_for));
				}
				else
				{
					wEncryptView.setVisibility(View.GONE);
					wEncryptToggle.setText(getString(R.string.encrypt_data));
				}

			}

		});
	}

	private void sendEnvelope()
	{
		// vEnvelopeFileName is set only after an internal-request envelope is saved, so before
		// that this does nothing.
		if (vEnvelopeFileName == null)
			return;

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		Uri file = Uri.parse("file://" + vEnvelopeFileName);
		emailIntent.setType("application/octet-stream");
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, file);
		startActivity(Intent.createChooser(emailIntent, getString(R.string.send_envelope)));

	}

	private void selectCertificate()
	{
		Intent myIntent = new Intent();
		myIntent.setClass(this, MobileIdentityAccountListActivity.class);
		myIntent.putExtra("returnSelected", true);
		myIntent.putExtra("filterWithPKI", true);
		// The list's reply comes back to onActivityResult under CERTIFICATE_REQUEST.
		this.startActivityForResult(myIntent, CERTIFICATE_REQUEST);
	}

	private void selectRecipientCertificate()
	{
		Intent myIntent = new Intent();
		myIntent.setClass(this, LocalCertificateListActivity.class);
		myIntent.putExtra("returnSelected", true);
		this.startActivityForResult(myIntent, RCPT_CERTIFICATE_REQUEST);
	}

	private void selectFile(int requestType)
	{
		// The picker starts at /sdcard and returns the chosen path as RESULT_PATH; requestType
		// tells onActivityResult which field to fill.
		Intent intent = new Intent(instance.getBaseContext(), FileDialog.class);
		intent.putExtra("START_PATH", "/sdcard");
		intent.putExtra("SELECTION_MODE", 1);
		instance.startActivityForResult(intent, requestType);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == CERTIFICATE_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String vModule = intent.getStringExtra("module");
				// The account is looked up by the module name and account index returned by the
				// picker; a missing index reads as 0.
				vAccountCert = MobileIdentityModuleManager.instance.getModule(vModule).getAccount(this, intent.getIntExtra("account", 0));
				wCertLabel.setText(vAccountCert.getAlias());
			}
		}
		else if (requestCode == RCPT_CERTIFICATE_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// The recipient certificate is loaded by the id the list returned, 0 if absent.
				vRcptCert = new LocalCertificate(this, intent.getIntExtra("id", 0));
				wRcptLabel.setText(vRcptCert.getListMain());
			}
		}
		else if (requestCode >= FILE_DATA_REQUEST && requestCode <= FILE_RCPT_REQUEST)
		{

			if (resultCode == Activity.RESULT_OK)
			{
				String vFile = intent.getStringExtra("RESULT_PATH");
				try
				{
					// An unreadable path alerts and returns here, before any data or label
					// changes.
					vKeyStream = new FileInputStream(vFile);
					vKeyStream.close();
				} catch (Exception e)
				{
					e.printStackTrace();
					Alerts.show(this, getString(R.string.err_could_not_open_file) + " " + vFile);
					return;
				}

				if (requestCode == FILE_DATA_REQUEST)
				{
					try
					{
						// The picked file replaces any earlier data. vDataUri is updated so
						// inspection shows the same file, and the envelope is later saved as
						// "<path>.envelope".
						vData = new SharedFileInputStream(new File(vFile));
					} catch (IOException e)
					{
						e.printStackTrace();
						Alerts.show(this, getString(R.string.err_could_not_access_file));
						return;
					}

					vDataFileName = vFile;
					vDataUri = Uri.fromFile(new File(vFile));
					wDataLabel.setText(vDataFileName);
					vDataTitle = vDataFileName;
					vDataProvided = true;
					wDataInspectButton.setText(getString(R.string.inspect));
				}
				else if (requestCode == FILE_RCPT_REQUEST)
				{
					vRcptFile = vFile;
					wRcptLabel.setText(vRcptFile);
				}
				else if (requestCode == FILE_CERT_REQUEST)
				{
					vCertFile = vFile;
					wCertLabel.setText(vCertFile);
				}

			}
			else
			{
				// Cancelling any of the file requests reaches this alert.
				Alerts.show(this, getString(R.string.file_selection_canceled));
			}
		}
	}

	private void inspectData()
	{
		IO.inspectFile(this, vDataUri);
		return;
	}

	private void createEnvelope()
	{
		// Checks run in order: data present, at least one operation chosen, then a selection for
		// each chosen operation. The first failure alerts and stops.
		if (vData == null)
		{
			Alerts.show(this, getString(R.string.err_no_data));
			return;
		}

		if (!(wSignToggle.isChecked() || wEncryptToggle.isChecked()))
		{
			Alerts.show(this, getString(R.string.err_sign_or_encrypt));
			return;
		}

		if (wSignToggle.isChecked() && vAccountCert == null)
		{
			Alerts.show(this, getString(R.string.err_select_certificate));
			return;
		}
		if (wEncryptToggle.isChecked() && vRcptCert == null)
		{
			Alerts.show(this, getString(R.string.err_select_recipient));
			return;
		}
		// An operation that is off passes null; for example, a recipient picked before encryption
		// was unchecked is dropped here.
		if (!wSignToggle.isChecked())
		{
			vAccountCert = null;
		}
		if (!wEncryptToggle.isChecked())
		{
			vRcptCert = null;
		}
		// This activity is passed in as the handler, and run() is invoked directly on the current
		// thread.
		PKICMSCreate postOffice = new PKICMSCreate(this, vAccountCert, vData, vRcptCert);
		postOffice.run();

	}

	@Override
	public void envelopeCreationComplete(SharedInputStream data, Certificate certificate)
	{
		byte[] certBytes = null;
		// A null certificate skips this check; a certificate that cannot be encoded stops the save
		// with an alert.
		if (certificate != null)
		{
			try
			{
				certBytes = certificate.getEncoded();
			} catch (CertificateEncodingException e)
			{

				e.printStackTrace();
			}
			if (certBytes == null)
			{
				Alerts.show(this, getString(R.string.err_cannot_access_certificate));
				return;
			}
		}

		// newStream(0, -1) gives the whole result from start to end. The name is the data name
		// plus ".envelope", e.g. ".../report.pdf" becomes ".../report.pdf.envelope".
		if (!IO.saveFile(vDataFileName + ".envelope", data.newStream(0, -1)))
		{
			PKIErrors errorHandler = new PKIErrors(this);
			errorHandler.showErrorResult(this, "101", getString(R.string.err_could_not_save_envelope));

		}
		else
		{
			// External callers receive the envelope path as the result data and this screen
			// closes; internal requests switch to the result layout instead.
			if (vInternalRequest == false)
			{
				Intent myIntent = new Intent();
				myIntent.setData(Uri.parse(vDataFileName + ".envelope"));
				setResult(Activity.RESULT_OK, myIntent);
				Alerts.show(this, getString(R.string.file_envelope_success));
				finish();
			}
			else
			{
				View generator = findViewById(R.id.layoutCreate);
				View result = findViewById(R.id.layoutResult);

				// This is the only place it is set, which is what lets sendEnvelope proceed.
				vEnvelopeFileName = vDataFileName + ".envelope";
				wEnvelopePath.setText(vEnvelopeFileName);

				generator.setVisibility(View.GONE);
				result.setVisibility(View.VISIBLE);
			}
		}
	}

}
