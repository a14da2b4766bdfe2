/*
 * Collects a name and email and generates a certificate request for an account named by the
 * launching intent. The click handler validates the input before calling generate, which runs
 * PKINewCertificate with this activity as the handler. generationComplete stores the resulting
 * file name as the account's CSR, saves it, opens the account details and closes this screen.
 */
package nerd.mobileidentity.pki.actions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.modules.MobileIdentityModuleManager;
import nerd.mobileidentity.pki.PKINewCertificate;
import nerd.mobileidentity.pki.PKINewCertificateHandler;

public class PKINewCertificateActivity extends SherlockFragmentActivity implements PKINewCertificateHandler
{
	private PKINewCertificateActivity instance = null;
	private static final int PASSWORD_REQUEST = 20000;

	private String vName = null;
	private EditText wName = null;

	private String vEmail = null;
	private EditText wEmail = null;

	private MobileIdentityAccount vAccount = null;

	private Button wGenerateButton = null;

	private View.OnClickListener actionHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_pki_new_certificate);
		getSupportActionBar();

		handleIntent();
		prepWidgets();
		prepActionHandling();
	}

	private void handleIntent()
	{
		if (getIntent() == null)
		{
			finish();
			return;
		}

		Intent myIntent = getIntent();
		// Both the accountType and account extras are required; without either one the activity
		// finishes before loading an account.
		if (myIntent.hasExtra("accountType") == false || myIntent.hasExtra("account") == false)
		{
			finish();
			return;
		}
		vAccount = MobileIdentityAccount.getAccount(this, myIntent.getStringExtra("accountType"), myIntent.getIntExtra("account", 0));
	}

	private void prepWidgets()
	{
		wGenerateButton = (Button) findViewById(R.id.requestButton);
		wName = (EditText) findViewById(R.id.nameField);
		wEmail = (EditText) findViewById(R.id.emailField);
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
				case R.id.requestButton:
					// Empty name or email shows an alert and keeps the earlier values; only
					// non-empty input reaches generate.
					if (wName.getText().toString().length() == 0 || wEmail.getText().toString().length() == 0)
					{
						Alerts.show(instance, getString(R.string.please_type_name_email));
						return;
					}
					vName = wName.getText().toString();
					vEmail = wEmail.getText().toString();
					generate();
				}
			}
		};

		wGenerateButton.setOnClickListener(actionHandler);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// A successful password result reruns generate with the name and email already stored in
		// the fields.
		if (requestCode == PASSWORD_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				generate();
			}
			else
			{
				Alerts.show(this, getString(R.string.canceled));
			}
		}
	}

	public void generate()
	{
		// Create the certificate
		PKINewCertificate generator = new PKINewCertificate(this, vAccount, vName, vEmail);
		generator.run();

	}

	@Override
	public void generationComplete(String filename)
	{
		// The CSR file name is saved on the account before the details screen is opened for that
		// account's id.
		vAccount.setCSR(filename);
		vAccount.save();

		Alerts.show(this, getString(R.string.generation_complete));
		MobileIdentityModuleManager.getInstance(this).getModule(vAccount.getModule()).accountDetails(instance, vAccount.getID());
		finish();

	}

}
