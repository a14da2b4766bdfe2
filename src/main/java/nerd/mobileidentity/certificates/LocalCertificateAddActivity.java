/*
 * Either imports a certificate file into local storage or, when started with a positive "id"
 * extra, shows that stored certificate's details with only a back button. onCreate reads the
 * intent to pick the mode, looks up the widgets and wires one click handler to all four buttons.
 * Choosing data launches a file dialog, and its result path is kept in vDataFile. Continue then
 * reads that file, parses it as an X.509 certificate, saves it as a new LocalCertificate and
 * closes the screen.
 */
package nerd.mobileidentity.certificates;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lamerman.FileDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;

import nerd.mobileidentity.R;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.pki.PKIHelpers;

public class LocalCertificateAddActivity extends SherlockFragmentActivity {
	private static final int FILE_DATA_REQUEST= 10000;
	/**
	 * Reference to this activity, used inside the anonymous click listener and when starting the
	 * file dialog.
	 */
	private LocalCertificateAddActivity instance;
	private InputStream vKeyStream;
	private Boolean vAuto = false;
	private Boolean vInternalRequest = false;
	private Button wContinueButton = null;
	private Button wCancelButton = null;
	private Boolean vDataProvided = true;
	private Boolean vDataString = false;
	private Button wDataSelectButton = null;
	private Button wDataInspectButton = null;
	private TextView wDataLabel = null;
	private String vDataTitle = "";
	private String vDataFile = null;
	/**
	 * Raw bytes of the chosen file; cleared whenever a new file is picked, so importCertificate
	 * reads the new one.
	 */
	byte[] vData = null;
	private Boolean vDetailsMode = false;
	/**
	 * Id of the stored certificate to show; a value above zero switches on details mode.
	 */
	private Integer vID = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		this.instance = this;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_cert_add);
		getSupportActionBar();
		
		// handleIntent must run before prepWidgets, which reads vDetailsMode and vID. prepWidgets
		// must run before setupActionHandling, which attaches listeners to the buttons prepWidgets
		// found.
		handleIntent();
		prepWidgets();
		setupActionHandling();
		
		if(this.vAuto) {
			importCertificate();
		}
	}
	
	private void prepWidgets() {
		this.wContinueButton = (Button)this.findViewById(R.id.continueButton);
		this.wCancelButton = (Button)this.findViewById(R.id.cancelButton);
		this.wDataSelectButton = (Button)this.findViewById(R.id.dataSelectButton);
		this.wDataInspectButton = (Button)this.findViewById(R.id.dataInspectButton);
		this.wDataLabel = (TextView)this.findViewById(R.id.dataSelectedText);
		TextView wDetails = (TextView)this.findViewById(R.id.detailsText);
		View wDetailsLayout = this.findViewById(R.id.detailsLayout);
		View wAddLayout = this.findViewById(R.id.addLayout);
		
		if(this.vDetailsMode) {
			wAddLayout.setVisibility(View.GONE);
			wDetailsLayout.setVisibility(View.VISIBLE);
			// Constructs the certificate from the stored id and shows its X509Certificate toString
			// text; the continue button is then hidden and cancel becomes a back button.
			LocalCertificate c = new LocalCertificate(this, vID);
			
			if(c.getCertificate() != null) {
				wDetails.setText(c.getCertificate().toString());
			}
			
			this.wContinueButton.setVisibility(View.GONE);
			this.wCancelButton.setText(this.getString(R.string.back));
			ActionBar ab = this.getSupportActionBar();
			ab.setTitle(this.getString(R.string.certificate_details));
		}
	}
	
	private void handleIntent() {
		if(this.getIntent() != null) {
			Intent myIntent = getIntent();
			
			if(myIntent.hasExtra("id")) {
				this.vID = myIntent.getIntExtra("id", 0);
				
				// An id of zero or below, including the default 0 when the extra cannot be read as
				// an int, leaves the screen in add mode.
				if(this.vID > 0) {
					this.vDetailsMode = true;
				}
			}
			 
			if(myIntent.hasExtra("internalRequest") && myIntent.getBooleanExtra("internalRequest", false)) {
				this.vInternalRequest = true;
			}
		}
	}

	private byte[] loadFile(String file) {
		byte[] data = null;
		try (InputStream keyStream = new FileInputStream(file)) {
			// The buffer is sized by available() and filled by one read. Any exception is logged
			// rather than thrown, and if it occurs before the buffer is created the result is
			// null.
			data = new byte[keyStream.available()];
			keyStream.read(data);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}

	private void setupActionHandling() {
		View.OnClickListener actionHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
					case R.id.dataSelectButton:
						selectFile(FILE_DATA_REQUEST);
						break;
					case R.id.dataInspectButton:
						Alerts.show(instance, getString(R.string.not_implemented_yet));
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
		
		wContinueButton.setOnClickListener(actionHandler);
		wCancelButton.setOnClickListener(actionHandler);
		wDataSelectButton.setOnClickListener(actionHandler);
		wDataInspectButton.setOnClickListener(actionHandler);
	}

	private void selectFile(int requestType) {
		// The dialog's result comes back through onActivityResult with requestType as the request
		// code.
		Intent intent = new Intent(instance.getBaseContext(), FileDialog.class);
		intent.putExtra("START_PATH", "/sdcard");
		intent.putExtra("SELECTION_MODE", 1);
		instance.startActivityForResult(intent, requestType);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Both bounds are equal, so only FILE_DATA_REQUEST is handled and other request codes are
		// ignored.
		if(requestCode >= FILE_DATA_REQUEST && requestCode <= FILE_DATA_REQUEST) {
			if(resultCode == Activity.RESULT_OK) {
				String vFile = intent.getStringExtra("RESULT_PATH");
				
				// Opening and closing the stream only checks that the chosen path can be read. A
				// failure shows an alert naming the file and keeps the previous selection.
				try { vKeyStream = new FileInputStream(vFile); vKeyStream.close(); }
				catch (Exception e) { 
					e.printStackTrace();
					Alerts.show(this, getString(R.string.err_could_not_open_file) + " " + vFile);
					return;
				}

				// Clearing the cached bytes makes the next import read the newly chosen file.
				vData = null;

				switch(requestCode) {
					case FILE_DATA_REQUEST:
						vDataFile = vFile;
						wDataLabel.setText(vDataFile);
						vDataTitle = vDataFile;
						vDataProvided = true;
						break;
				}				
			} 
			else {
				Alerts.show(this, getString(R.string.file_selection_canceled));
			}
		}
	}
	
	private void importCertificate() {
		// Bytes are read from the selected path at import time. With no file chosen, vData stays
		// null and the no-certificate alert is shown.
		if(this.vData == null && vDataFile != null) {
			vData = this.loadFile(vDataFile);
		}

		if(this.vData == null) {
			Alerts.show(this, getString(R.string.err_no_cert_selected));
		}
		else {
			X509Certificate cert = (X509Certificate)PKIHelpers.certFromBytes(vData);
			
		    try {
		    	// getEncoded acts as a validity check. If parsing yielded null or an unusable
		    	// certificate, the exception leads to the invalid-certificate alert and nothing is
		    	// saved.
		    	cert.getEncoded();
		    }
		    catch(Exception e) {
		    	Alerts.show(this, getString(R.string.err_invalid_cert_selected));
		    	return;
		    }
			
			// A new LocalCertificate has an empty alias, so lists label it through getListMain's
			// subject DN fallback.
			LocalCertificate newCert = new LocalCertificate(this);
			newCert.setCertificate(cert);
			newCert.save();
			Alerts.show(this, getString(R.string.certificate_saved));
			this.finish();
		}
	}
	
	private Boolean saveFile(String filename, byte[] data) {
		File file = new File(filename);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
}
