/*
 * Lets the user pick a certificate file and stores it on the account named by the intent. The file
 * dialog only records the path; on continue, loadFile reads the bytes, PKIHelpers.certFromBytes
 * turns them into a Certificate, and PKIImportCertificate stores it with this activity as its
 * handler. importComplete confirms the save and closes.
 */
package nerd.mobileidentity.pki.actions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lamerman.FileDialog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.pki.PKIHelpers;
import nerd.mobileidentity.pki.PKIImportCertificate;
import nerd.mobileidentity.pki.PKIImportCertificateHandler;

/**
 * Stores the certificate issued for the account's pending request. The account is given by the
 * "accountType" and "account" extras.
 */
public class PKIImportCertificateActivity extends SherlockFragmentActivity implements PKIImportCertificateHandler
{
	private PKIImportCertificateActivity instance = null;
	/**
	 * Request code for the file dialog; onActivityResult ignores any other code.
	 */
	private static final int FILE_DATA_REQUEST = 10000;

	private MobileIdentityAccount vAccount = null;

	/**
	 * Path from the file dialog; nothing is read from it until continue is pressed.
	 */
	private String vDataFile = null;

	private Button wDataSelectButton = null;
	private Button wContinueButton = null;
	private Button wCancelButton = null;
	private TextView wDataLabel = null;

	private View.OnClickListener actionHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_pki_import_certificate);
		getSupportActionBar();

		handleIntent();
		prepWidgets();
		prepActionHandling();
	}

	private void handleIntent()
	{
		// A missing intent or missing account extras close the activity, as there is no account to
		// store the certificate on.
		if (getIntent() == null)
		{
			finish();
			return;
		}

		Intent myIntent = getIntent();
		if (myIntent.hasExtra("accountType") == false || myIntent.hasExtra("account") == false)
		{
			finish();
			return;
		}
		vAccount = MobileIdentityAccount.getAccount(this, myIntent.getStringExtra("accountType"), myIntent.getIntExtra("account", 0));
	}

	private void prepWidgets()
	{
		wDataSelectButton = (Button) findViewById(R.id.dataSelectButton);
		wContinueButton = (Button) findViewById(R.id.continueButton);
		wCancelButton = (Button) findViewById(R.id.cancelButton);
		wDataLabel = (TextView) findViewById(R.id.dataSelectedText);
	}

	private void prepActionHandling()
	{
		actionHandler = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
				case R.id.dataSelectButton:
					selectFile(FILE_DATA_REQUEST);
					break;
				case R.id.continueButton:
					importCertificate();
					break;
				case R.id.cancelButton:
					finish();
					break;
				}
			}
		};

		wDataSelectButton.setOnClickListener(actionHandler);
		wContinueButton.setOnClickListener(actionHandler);
		wCancelButton.setOnClickListener(actionHandler);
	}

	private void selectFile(int requestType)
	{
		Intent intent = new Intent(instance.getBaseContext(), FileDialog.class);
		intent.putExtra("START_PATH", "/sdcard");
		intent.putExtra("SELECTION_MODE", 1);
		instance.startActivityForResult(intent, requestType);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == FILE_DATA_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// A new pick replaces the old path; a cancel keeps it.
				vDataFile = intent.getStringExtra("RESULT_PATH");
				wDataLabel.setText(vDataFile);
			}
			else
			{
				Alerts.show(this, getString(R.string.file_selection_canceled));
			}
		}
	}

	private byte[] loadFile(String file)
	{
		byte[] data = null;
		try
		{
			InputStream keyStream = new FileInputStream(file);
			// The buffer is sized from available() and filled by one read; if opening fails, the
			// catch leaves the result null.
			data = new byte[keyStream.available()];
			keyStream.read(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return data;
	}

	private void importCertificate()
	{
		if (vDataFile == null)
		{
			Alerts.show(this, getString(R.string.err_no_cert_selected));
			return;
		}

		// DER or PEM; anything else gives no certificate
		Certificate cert = PKIHelpers.certFromBytes(loadFile(vDataFile));
		// No certificate, whether from unreadable bytes or an unknown format, stops here with
		// nothing imported.
		if (cert == null)
		{
			Alerts.show(this, getString(R.string.err_invalid_cert_selected));
			return;
		}

		PKIImportCertificate importer = new PKIImportCertificate(this, vAccount, cert);
		importer.run();
	}

	@Override
	public void importComplete()
	{
		// The activity closes once the saved message is shown, returning to the screen that
		// started it.
		Alerts.show(this, getString(R.string.certificate_saved));
		finish();
	}

}
