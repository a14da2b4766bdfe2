/*
 * Walks the user from a picked PKCS#12 file, through a password prompt, to importing its key entry
 * into one account. Choosing a file clears any earlier key and opens ActionPinEntryActivity; the
 * returned pin loads the store and reads the first key entry into vKey, vCert and vAlias. The
 * continue button hands those to PKIImport, and importComplete then opens the account's details
 * screen through its module and closes.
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
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.actions.ActionPinEntryActivity;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.modules.MobileIdentityModuleManager;
import nerd.mobileidentity.pki.PKIImport;
import nerd.mobileidentity.pki.PKIImportHandler;

/**
 * Imports the key entry of a PKCS#12 file (private key, certificate and alias) into the account
 * given by the "accountType" and "account" extras.
 */
public class PKIImportActivity extends SherlockFragmentActivity implements PKIImportHandler
{
	private PKIImportActivity instance = null;
	private static final int FILE_DATA_REQUEST = 10000;
	/**
	 * Distinct from FILE_DATA_REQUEST so onActivityResult can tell the pin screen's answer from
	 * the file dialog's.
	 */
	private static final int PASSWORD_REQUEST = 20000;

	/**
	 * Target account, looked up from the intent extras; the account number falls back to 0 when
	 * that extra is not an int.
	 */
	private MobileIdentityAccount vAccount = null;

	private String vFile = null;
	/**
	 * Filled only by openFile; importKey refuses to run while this is null.
	 */
	private PrivateKey vKey = null;
	private Certificate vCert = null;
	private String vAlias = null;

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
		setContentView(R.layout.action_pki_import);
		getSupportActionBar();

		handleIntent();
		prepWidgets();
		prepActionHandling();
	}

	private void handleIntent()
	{
		// Without an intent, or without both account extras, there is no account to import into,
		// so the activity closes.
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
					importKey();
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

	private void requestPassword()
	{
		Intent intentPasswordRequest = new Intent();
		intentPasswordRequest.setClass(instance, ActionPinEntryActivity.class);
		// Asks the pin screen for a password of at least one character.
		intentPasswordRequest.putExtra("passwordMode", true);
		intentPasswordRequest.putExtra("minLength", 1);
		startActivityForResult(intentPasswordRequest, PASSWORD_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == FILE_DATA_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// A new file drops whatever the previous one gave
				vFile = intent.getStringExtra("RESULT_PATH");
				vKey = null;
				vCert = null;
				vAlias = null;
				wDataLabel.setText(vFile);
				requestPassword();
			}
			else
			{
				Alerts.show(this, getString(R.string.file_selection_canceled));
			}
		}
		else if (requestCode == PASSWORD_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// The password from the pin screen arrives in the "pin" extra.
				openFile(intent.getStringExtra("pin"));
			}
			else
			{
				Alerts.show(this, getString(R.string.canceled));
			}
		}
	}

	/**
	 * Takes the first key entry of the PKCS#12 file. A wrong password or a file with no key entry
	 * leaves nothing to import.
	 */
	private void openFile(String password)
	{
		KeyStore store = null;
		try
		{
			// Any failure to load, a wrong password included, is reported as an invalid password
			// and leaves the key fields as cleared by the file choice.
			store = KeyStore.getInstance("PKCS12");
			store.load(new FileInputStream(vFile), password.toCharArray());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Alerts.show(this, getString(R.string.err_password_invalid));
			return;
		}

		try
		{
			Enumeration<String> aliases = store.aliases();
			while (aliases.hasMoreElements())
			{
				String alias = aliases.nextElement();
				// Certificate-only entries are skipped; the store's password is also used to
				// unlock the key.
				if (store.isKeyEntry(alias))
				{
					vKey = (PrivateKey) store.getKey(alias, password.toCharArray());
					vCert = store.getCertificate(alias);
					vAlias = alias;
					break;
				}
			}
		}
		catch (Exception e)
		{
			// An error while reading entries ends the search; the null check below then reports no
			// key if none was set.
			e.printStackTrace();
		}

		if (vKey == null)
		{
			Alerts.show(this, getString(R.string.err_no_key_in_file));
		}
	}

	private void importKey()
	{
		if (vKey == null)
		{
			Alerts.show(this, getString(R.string.err_no_cert_selected));
			return;
		}

		// This activity is the PKIImportHandler, so importComplete follows a finished import.
		PKIImport importer = new PKIImport(this, vAccount, vKey, vCert, vAlias);
		importer.run();
	}

	@Override
	public void importComplete()
	{
		Alerts.show(this, getString(R.string.import_complete));
		// Shows the module's details screen for the imported account before this one finishes.
		MobileIdentityModuleManager.getInstance(this).getModule(vAccount.getModule()).accountDetails(instance, vAccount.getID());
		finish();
	}

}
