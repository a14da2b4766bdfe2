/*
 * Shows one local-store account's alias and offers two actions on it: passing its certificate to
 * IO.sendCertificate, or deleting the account after a confirmation dialog. onCreate reads the
 * account id from the launching intent and stops setup if that closed the activity. Otherwise it
 * binds the widgets, attaches one shared click listener to both buttons and fills in the alias.
 * onRestart reloads the account by its id, so the alias shown comes from the stored account when
 * the user returns.
 */
package nerd.mobileidentity.modules.localstore.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nerd.mobileidentity.R;
import nerd.mobileidentity.helpers.IO;
import nerd.mobileidentity.modules.localstore.LocalStoreAccount;
import nerd.mobileidentity.modules.localstore.LocalStoreModule;

public class LocalStoreAccountDetailsActivity extends Activity {
	private LocalStoreAccountDetailsActivity instance;

	private LocalStoreAccount vAccount;

	private View.OnClickListener actionHandler = null;

	private Button wSendCertButton = null;
	private Button wDeleteButton = null;
	private TextView wAliasText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		instance = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.localstore_account_details);

		handleIntent();
		// finish() in handleIntent only marks the activity as closing; without this return,
		// prepWidgets and processData would still run with vAccount null, and processData would
		// throw.
		if (isFinishing()) return;
		prepWidgets();
		prepActionHandling();
		processData();
	}

	@Override
	public void onRestart() {
		// Reload before processData so the alias is read from a freshly fetched account; this
		// relies on vAccount having been set in onCreate.
		refetchData();
		processData();

		super.onRestart();
	}

	private void handleIntent() {
		if (getIntent() != null) {
			Intent myIntent = getIntent();

			// A missing intent or "account" extra closes the activity instead of showing empty
			// details.
			if (myIntent.hasExtra("account")) {
				vAccount = (LocalStoreAccount) LocalStoreModule.instance
						.getAccount(this, myIntent.getIntExtra("account", 0));
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	private void prepWidgets() {
		wDeleteButton = (Button) findViewById(R.id.deleteButton);
		wSendCertButton = (Button) findViewById(R.id.sendCertButton);
		wAliasText = (TextView) findViewById(R.id.aliasText);
	}

	private void refetchData() {
		vAccount = (LocalStoreAccount) LocalStoreModule.instance.getAccount(
				this, vAccount.getID());
	}

	private void processData() {
		String alias = vAccount.getAlias();
		wAliasText.setText(alias);
	}

	private void prepActionHandling() {
		actionHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves both buttons, dispatching on the clicked view's id.
				switch (v.getId()) {
				case R.id.sendCertButton:
					IO.sendCertificate(instance, vAccount.getCertificate());
					break;
				case R.id.deleteButton:
					deleteAccount();
					break;
				default:
					break;
				}

			}
		};

		wDeleteButton.setOnClickListener(actionHandler);
		wSendCertButton.setOnClickListener(actionHandler);
	}

	private void deleteAccount() {
		// Deletion happens only from the positive button; the negative button has a null listener,
		// so it just dismisses the dialog.
		new AlertDialog.Builder(instance)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.warning))
				.setMessage(getString(R.string.delete_account_confirmation))
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteAccountConfirmed();
							}
						}).setNegativeButton(getString(R.string.no), null)
				.show();
	}

	private void deleteAccountConfirmed() {
		// Once the account is deleted there is nothing left to show, so the screen closes.
		vAccount.delete();
		finish();
	}

}
