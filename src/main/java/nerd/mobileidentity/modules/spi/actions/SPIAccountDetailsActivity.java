/*
 * Shows one stored account, chosen by the integer "account" extra, and lets the user act on it.
 * onCreate loads the data, binds the views, attaches one shared click listener and then fills the
 * views. onRestart reloads from storage and refills, so changes made in the certificate and import
 * screens it launches show up on return. Which buttons appear depends on whether the account has
 * an alias and a pending request. Verification sets vVerifying and hands this screen to the
 * account as its handler; the progress and access callbacks act only while that flag is set, and
 * then close the dialog.
 */
package nerd.mobileidentity.modules.spi.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccountHandler;
import nerd.mobileidentity.actions.ActionProgressDialog;
import nerd.mobileidentity.actions.ActionProgressDialogHandler;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.helpers.Errors;
import nerd.mobileidentity.helpers.IO;
import nerd.mobileidentity.modules.MobileIdentityModuleManager;
import nerd.mobileidentity.modules.spi.SPIAccount;
import nerd.mobileidentity.modules.spi.SPIAccountData;
import nerd.mobileidentity.modules.spi.SPIAccountHandlerActivity;
import nerd.mobileidentity.modules.spi.SPIModule;
import nerd.mobileidentity.pki.actions.PKIImportActivity;
import nerd.mobileidentity.pki.actions.PKIImportCertificateActivity;
import nerd.mobileidentity.pki.actions.PKINewCertificateActivity;

public class SPIAccountDetailsActivity extends SPIAccountHandlerActivity implements ActionProgressDialogHandler, MobileIdentityAccountHandler {

    /**
     * Reference to this activity for the anonymous listeners and dialog builders; it is set before
     * super.onCreate.
     */
    private SPIAccountDetailsActivity instance;
    private SPIAccountData vAccountData;
    private View.OnClickListener actionHandler = null;
    private Button wNewCertButton = null;
    private Button wImportButton = null;
    private Button wAddCertButton = null;
    private Button wSendCertButton = null;
    private Button wSendCertRequestButton = null;
    private Button wVerifyButton = null;
    private Button wRecoverButton = null;
    private Button wDeleteButton = null;
    private TextView wUseridText = null;
    private TextView wKeyidText = null;
    private TextView wCreationDateText = null;
    private TextView wImportDateText = null;
    private TextView wAliasText = null;
    private TableRow wRequestRow = null;
    private ActionProgressDialog vProgressDialog = null;
    /**
     * True from verifyAccount until access is granted, denied or the progress dialog is cancelled;
     * it gates the progress and result callbacks.
     */
    private Boolean vVerifying = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spi_account_details);

        getSupportActionBar();

        // Order matters because processData reads both vAccountData from handleIntent and the
        // views bound by prepWidgets.
        handleIntent();
        prepWidgets();
        prepActionHandling();
        processData();

    }


    @Override
    public void onRestart() {

        // The account is re-read by id because screens launched from here may have changed it in
        // storage.
        refetchData();
        processData();
        super.onRestart();

    }    


    private void handleIntent() {

        if (getIntent() != null) {

            final Intent myIntent = getIntent();
            if(myIntent.hasExtra("account")) {

                // The default 0 would only apply if the extra were missing, which the hasExtra
                // check rules out.
                this.vAccountData = new SPIAccountData(this, myIntent.getIntExtra("account", 0));

            } else finish();

        } else finish();

    }


    private void prepWidgets() {

        this.wNewCertButton = (Button) findViewById(R.id.newCertificateButton);
        this.wImportButton = (Button) findViewById(R.id.importButton);
        this.wAddCertButton = (Button) findViewById(R.id.addCertButton);
        this.wSendCertButton = (Button) findViewById(R.id.sendCertButton);
        this.wSendCertRequestButton = (Button) findViewById(R.id.sendCertRequestButton);
        this.wVerifyButton = (Button) findViewById(R.id.verifyButton);
        this.wRecoverButton = (Button) findViewById(R.id.recoverButton);
        this.wDeleteButton = (Button) findViewById(R.id.deleteButton);
        this.wUseridText = (TextView) findViewById(R.id.myUseridText);
        this.wKeyidText = (TextView) findViewById(R.id.myKeyidText);
        this.wCreationDateText = (TextView) findViewById(R.id.creationDateText);
        this.wImportDateText = (TextView) findViewById(R.id.importDateText);
        this.wAliasText = (TextView) findViewById(R.id.aliasText);
        this.wRequestRow = (TableRow) findViewById(R.id.requestRow);

    }


    private void refetchData() {

        // Builds a fresh object from storage instead of keeping the old copy; the id stays the
        // same.
        this.vAccountData = new SPIAccountData(this, this.vAccountData.getID());

    }


    private void processData() {

        String alias = this.vAccountData.getAlias();

        // The request row starts hidden and is shown only for an account with an alias and a
        // pending request.
        this.wRequestRow.setVisibility(View.GONE);

        // There are three states. With no alias, import and new certificate are offered. With an
        // alias and a pending request, the request row, adding a certificate and resending the
        // request are offered. With an alias and no pending request, sending the certificate is
        // offered. Verify, recover and delete keep whatever visibility the layout gives them.
        if(this.vAccountData.getAlias().contentEquals("")) {

            this.wAddCertButton.setVisibility(View.GONE);
            this.wSendCertButton.setVisibility(View.GONE);
            this.wSendCertRequestButton.setVisibility(View.GONE);
            this.wImportButton.setVisibility(View.VISIBLE);
            this.wNewCertButton.setVisibility(View.VISIBLE);

        } else {

            this.wImportButton.setVisibility(View.GONE);
            this.wNewCertButton.setVisibility(View.GONE);

            if(this.vAccountData.hasPendingRequest()) {

                this.wSendCertButton.setVisibility(View.GONE);
                this.wRequestRow.setVisibility(View.VISIBLE);
                this.wAddCertButton.setVisibility(View.VISIBLE);
                this.wSendCertRequestButton.setVisibility(View.VISIBLE);

            } else {

                this.wAddCertButton.setVisibility(View.GONE);
                this.wSendCertRequestButton.setVisibility(View.GONE);
                this.wSendCertButton.setVisibility(View.VISIBLE);

            }

        }

        // An empty alias is shown as N/A, but the button choice above uses the raw value.
        if(alias.contentEquals("")) alias = "N/A";

        this.wUseridText.setText(this.vAccountData.getUserid().toString());
        this.wKeyidText.setText(this.vAccountData.getKeyid().toString());

        // Stored times are seconds. The cast to long comes before multiplying by 1000, so a value
        // such as 1,500,000,000 seconds becomes 1,500,000,000,000 ms without overflowing int,
        // whose maximum is 2,147,483,647.
        Date dateCreated = new Date(((long) this.vAccountData.getCreationDate()) * 1000);
        this.wCreationDateText.setText(dateCreated.toLocaleString());
        // An import date of 0 is shown as n/a instead of being converted.
        if(this.vAccountData.getImportDate() == 0) {
            this.wImportDateText.setText("n/a");
        } else {
            Date dateImported = new Date(((long) this.vAccountData.getImportDate()) * 1000);
            this.wImportDateText.setText(dateImported.toLocaleString());					
        }			
        this.wAliasText.setText(alias);

    }


    private void prepActionHandling() {

        // One listener serves all eight buttons and dispatches on the view id.
        this.actionHandler = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.importButton: importKey(); break;
                case R.id.verifyButton: verifyAccount(); break;
                case R.id.sendCertButton: IO.sendCertificate(instance, vAccountData.getPKICert()); break;
                case R.id.deleteButton: deleteAccount(); break;
                case R.id.newCertificateButton: generateNewKey(); break;
                case R.id.sendCertRequestButton: sendCertRequest(); break;
                case R.id.addCertButton: addCertificate(); break;
                case R.id.recoverButton: recoverAccount(); break;
                }
            }
        };

        this.wNewCertButton.setOnClickListener(this.actionHandler);
        this.wImportButton.setOnClickListener(this.actionHandler);
        this.wAddCertButton.setOnClickListener(this.actionHandler);
        this.wSendCertButton.setOnClickListener(this.actionHandler);
        this.wSendCertRequestButton.setOnClickListener(this.actionHandler);
        this.wVerifyButton.setOnClickListener(this.actionHandler);
        this.wRecoverButton.setOnClickListener(this.actionHandler);
        this.wDeleteButton.setOnClickListener(this.actionHandler);

    }


    private void sendCertRequest() {

        // ACTION_SEND_MULTIPLE with a one-element EXTRA_STREAM list attaches the request file; the
        // later setType call replaces text/plain, so the intent is typed application/octet-stream.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.certificate_signing_request));					
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.certificate_signing_request_mail));																
        emailIntent.setType("application/octet-stream");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.parse("file://" + this.vAccountData.getCSR()));
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris); 
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_request)));

    }


    private void deleteAccount() {

        // Deletion waits for the positive button; the negative button only closes the dialog.
        new AlertDialog.Builder(this.instance)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(getString(R.string.warning))
        .setMessage(getString(R.string.delete_account_confirmation))
        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {				
                deleteAccountConfirmed();
            }
        })
        .setNegativeButton(getString(R.string.no), null)
        .show();

    }


    private void deleteAccountConfirmed() {

        // The screen closes right after deleting, since there is nothing left to show.
        this.vAccountData.delete();
        finish();

    }


    private void recoverAccount() {

        // The module registered under mSPI is cast to SPIModule, and addAccountWithResult starts
        // the add screen with REQUEST_ADD so onActivityResult sees the outcome.
        SPIModule mod = (SPIModule) MobileIdentityModuleManager.getInstance(this).getModule("mSPI");
        mod.addAccountWithResult(this);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only a successful add started by recoverAccount closes this screen; other results leave
        // it open.
        if (requestCode == SPIModule.REQUEST_ADD && resultCode == Activity.RESULT_OK) {
            finish();
        }

    }


    private void verifyAccount() {

        // Set before accessRequest so the progress and access callbacks it triggers are acted on.
        this.vVerifying = true;
        SPIAccount vAccount = new SPIAccount(this, this.vAccountData);
        vAccount.accessRequest(this);

    }	


    private void generateNewKey() {

        final Intent myIntent = new Intent();
        myIntent.setClass(this, PKINewCertificateActivity.class);
        // Each of the three PKI screens receives the same pair of extras: the module key mSPI and
        // this account's id.
        myIntent.putExtra("accountType", "mSPI");
        myIntent.putExtra("account", this.vAccountData.getID());
        startActivity(myIntent);

    }


    private void addCertificate() {

        final Intent myIntent = new Intent();
        myIntent.setClass(this, PKIImportCertificateActivity.class);
        myIntent.putExtra("accountType", "mSPI");
        myIntent.putExtra("account", this.vAccountData.getID());
        startActivity(myIntent);

    }


    private void importKey() {

        final Intent myIntent = new Intent();
        myIntent.setClass(this, PKIImportActivity.class);
        myIntent.putExtra("accountType", "mSPI");
        myIntent.putExtra("account", this.vAccountData.getID());
        startActivity(myIntent);

    }


    @Override
    public void verificationResult(Integer status) {

        // Only status 0 produces a dialog; any other status shows nothing here.
        if(status == 0) {

            new AlertDialog.Builder(this.instance)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(getString(R.string.account_is_valid))
            .setMessage(getString(R.string.spi_validation_successful))
            .setPositiveButton(getString(R.string.ok), null)
            .show();

        }

    }


    @Override
    public void onActionProgressCancel() {

        // Clearing the flag makes later access callbacks skip their message, and nulling the field
        // means the dialog is closed at most once.
        this.vVerifying = false;
        if(this.vProgressDialog != null) {
            this.vProgressDialog.done();
            this.vProgressDialog = null;
        }

    }


    @Override
    public void progressShow(Integer steps) {

        // A new dialog is created on each call, replacing any earlier one held in the field.
        this.vProgressDialog = new ActionProgressDialog(this, this, getString(R.string.verifying_account), false);
        this.vProgressDialog.setSteps(steps);
        if(!this.vProgressDialog.isVisible) this.vProgressDialog.show();

    }


    @Override
    public void progressUpdate(Integer progressAmount, String progressState) {

        // The flag keeps updates from reaching the dialog after a cancel or an access result has
        // cleared it.
        if(vVerifying) this.vProgressDialog.update(progressAmount, progressState);

    }


    @Override
    public void progressUpdate(Integer progressAmount, String progressState, String progressOperation) {

        if(vVerifying) this.vProgressDialog.update(progressAmount, progressState, progressOperation);

    }


    /**
     * Background progress messages are not shown on this screen.
     */
    @Override
    public void backgroundProgressUpdate(String progressState) {

    }


    @Override
    public void accountAccessGranted() {

        // Acts only for a verification started here; the flag is cleared before the dialog closes,
        // so repeated callbacks do nothing.
        if(this.vVerifying) {

            Alerts.showLong(this, getString(R.string.account_and_pin_valid));
            this.vVerifying = false;

            if(this.vProgressDialog != null) {
                this.vProgressDialog.done();
                this.vProgressDialog = null;
            }
        }

    }


    @Override
    public void accountAccessDenied(Integer status, Errors errorHandler) {

        // Same pattern as a grant, but with the invalid message; status and errorHandler are not
        // used.
        if(this.vVerifying) {

            Alerts.showLong(this, getString(R.string.account_and_pin_invalid));
            this.vVerifying = false;

            if(this.vProgressDialog != null) {
                this.vProgressDialog.done();
                this.vProgressDialog = null;
            }
        }

    }

}
