/*
 * Collects a PDF and a signing account, then hands both to PKISignPdf. The PDF can come from the
 * launching intent in three ways: a content URI copied into the save directory, a file URI opened
 * where it is, or a byte-array extra. It can also come later from the file picker. The account
 * comes back from the account list through onActivityResult. onCreate must read the intent before
 * preparing widgets, because the labels depend on vData and vDataTitle, and it must prepare
 * widgets before attaching listeners. When signing finishes, signComplete opens
 * PKISignPdfResultActivity and closes this screen.
 */
package nerd.mobileidentity.pki.actions;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lamerman.FileDialog;

import java.io.File;
import java.io.FileInputStream;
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
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.accounts.MobileIdentityAccountListActivity;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.modules.MobileIdentityModuleManager;
import nerd.mobileidentity.pki.PKISignPdf;
import nerd.mobileidentity.pki.PKISignPdfHandler;

public class PKISignPdfActivity extends SherlockFragmentActivity
		implements PKISignPdfHandler
{
	private PKISignPdfActivity instance = null;
	/**
	 * Set to false for any launching intent, and back to true only by an explicit
	 * "internalRequest" extra. signComplete forwards it to the result screen.
	 */
	private Boolean vInternalRequest = true;
	
	private final static int FILE_DATA_REQUEST = 10000;
	private final static int CERT_REQUEST = 10001;
	private final static String vSaveLocation = "/sdcard/data/nerd.mobileidentity/pdf/";
	
	View.OnClickListener actionHandler = null;
	private TextView wDataIntroText = null;
	private TextView wDataTitleText = null;
	private TextView wCertTitleText = null;
	private Button wDataInspectButton = null;
	private Button wDataSelectButton = null;
	private Button wCertSelectButton = null;
	private Button wContinueButton = null;
	private Button wCancelButton = null;
	private CheckBox wOverwriteFile = null;
	private CheckBox wVisibleSignature = null;
	private TextView wReasonText = null;
	private TextView wLocationText = null;
	
	private Boolean vDataProvided = true;
	private String vDataFileName = "";
	private String vDataTitle = null;
	private MobileIdentityAccount vSelectedCert = null;
	/**
	 * A SharedInputStream, so independent substreams can be taken later with newStream without
	 * moving the position of this stream.
	 */
	private SharedInputStream vData = null;
	private Uri vDataUri = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		instance = this;
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.action_pki_sign_pdf);
		getSupportActionBar();
		
		handleIntent();
		prepWidgets();
		prepActionHandling();
	}
	
	private void handleIntent()
	{
		if(this.getIntent() != null)
		{
			vInternalRequest = false;
			Intent myIntent = this.getIntent();
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss");
			// The default name is a timestamp of the form year-month-day.hour-minute-second
			// followed by ".pdf". It is used unless the caller supplies "dataFileName".
			vDataFileName = sdf.format(new Date()) + ".pdf";
			if(myIntent.hasExtra("dataFileName"))
				vDataFileName = myIntent.getStringExtra("dataFileName");
			
			File mydir = new File("/sdcard/data/nerd.mobileidentity/pdf/");
			 mydir.mkdirs();

			if((myIntent.getData() != null) && (myIntent.getData().getPath() != null))
			{
				vDataUri = myIntent.getData();
				if(vDataUri.getScheme().equals("content"))
				{
					// Copy the shared content into a local file so it can be re-read
					InputStream is;
					try
					{
						// Rejects a caller-supplied name that resolves outside the save directory.
						// Throwing here skips the copy and leaves vData null.
						if(!isInsideSaveLocation(vSaveLocation+vDataFileName))
							throw new FileNotFoundException(vSaveLocation+vDataFileName);
						is = this.getContentResolver().openInputStream(vDataUri);
						FileOutputStream savedFile = new FileOutputStream(vSaveLocation+vDataFileName);
						byte[] bytes = new byte[1024];
						int len;
						 // read returns -1 only at end of stream, so each pass writes up to 1024
						 // bytes until the content is fully copied.
						 while((len = is.read(bytes)) > -1)
						 {
							 savedFile.write(bytes, 0, len);
						 }
						 savedFile.flush();
						 savedFile.close();
						 is.close();
						 vData = new SharedFileInputStream(vSaveLocation+vDataFileName);
						 // The file name becomes the full path, but only after the copy has been
						 // opened successfully.
						 vDataFileName = vSaveLocation+vDataFileName;
						 vDataTitle = getString(R.string.file_from_other_app);
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
						vData = null;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						vData = null;
					}
				}
				else if(vDataUri.getScheme().equals("file"))
				{
					// The substring keeps the leading slash, so "/x/doc.pdf" becomes the save
					// directory plus "/doc.pdf". The data itself is still read from the original
					// path.
					vDataFileName = vSaveLocation + vDataUri.getPath().substring(vDataUri.getPath().lastIndexOf("/"));
					try
					{
						vData = new SharedFileInputStream(vDataUri.getPath());
						vDataTitle = getString(R.string.file_from_other_app);
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
						// Unlike a failed content copy, a file that cannot be opened produces an
						// alert.
						Alerts.show(this, getString(R.string.err_could_not_open_file) + " " + vDataUri.getPath());
					}
					catch (IOException e)
					{
						e.printStackTrace();
						Alerts.show(this, getString(R.string.err_could_not_open_file) + " " + vDataUri.getPath());
					}
				}
			}
			else if(myIntent.hasExtra("dataBytes"))
			{
				vData = new SharedByteArrayInputStream(myIntent.getByteArrayExtra("dataBytes"));
				vDataFileName = vSaveLocation+vDataFileName;
				vDataTitle = getString(R.string.bytes_from_other_app);
			}
			else
			{
				vDataProvided = false;
			}
			// Any branch that left vData null, including a failed copy, counts as no data, which
			// hides the inspect button.
			if(vData == null)
				vDataProvided = false;
			
			if(myIntent.hasExtra("internalRequest") && (myIntent.getBooleanExtra("internalRequest", false)))
				vInternalRequest = true;
			
			// A "title" extra overrides any title set by the branches above.
			if(myIntent.hasExtra("title"))
				vDataTitle = myIntent.getStringExtra("title");
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links. The trailing separator stops a sibling such as
	 * ".../pdfx/a.pdf" from matching by prefix. For example, "../a.pdf" resolves to the parent of
	 * the pdf directory, so the check returns false.
	 */
	private static boolean isInsideSaveLocation(String path) throws IOException
	{
		String base = new File(vSaveLocation).getCanonicalPath() + File.separator;
		return new File(path).getCanonicalPath().startsWith(base);
	}
	
	private void prepWidgets()
	{
		wDataIntroText = (TextView) findViewById(R.id.dataIntroText);
		wDataTitleText = (TextView) findViewById(R.id.dataTitleText);
		wCertTitleText = (TextView) findViewById(R.id.certTitleText);
		wDataInspectButton = (Button) findViewById(R.id.dataInspectButton);
		wDataSelectButton = (Button) findViewById(R.id.dataSelectButton);
		wCertSelectButton = (Button) findViewById(R.id.certSelectButton);
		wContinueButton = (Button) findViewById(R.id.continueButton);
		wCancelButton = (Button) findViewById(R.id.cancelButton);
		wOverwriteFile = (CheckBox) findViewById(R.id.overwriteFile);
		wVisibleSignature = (CheckBox) findViewById(R.id.signatureVisible);
		wReasonText = (TextView) findViewById(R.id.reasonText);
		wLocationText = (TextView) findViewById(R.id.locationText);
		
		// The title falls back to the file name when no title was set. Without data the inspect
		// button is hidden, and a later file selection in onActivityResult shows it again.
		if(vDataProvided)
		{
			String pre = getString(R.string.we_are_about_to_sign_this);
			if(vData != null)
			{
					wDataIntroText.setText(pre);
					if(vDataTitle == null)
						wDataTitleText.setText(vDataFileName);
					else
						wDataTitleText.setText(vDataTitle);
			}
		}
		else
			wDataInspectButton.setVisibility(View.GONE);
	}
	
	private void prepActionHandling()
	{
		// One listener serves every button and dispatches on the clicked view's id.
		actionHandler = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				switch(v.getId())
				{
				case R.id.dataSelectButton:
					selectFile(FILE_DATA_REQUEST);
					break;
				case R.id.dataInspectButton:
					inspectData();
					break;
				case R.id.continueButton:
					performSignOperation();
					break;
				case R.id.cancelButton:
					finish();
					break;
				case R.id.certSelectButton:
					selectCertificate();
					break;
				}
			}
		};
		wCertSelectButton.setOnClickListener(actionHandler);
		wContinueButton.setOnClickListener(actionHandler);
		wCancelButton.setOnClickListener(actionHandler);
		wDataInspectButton.setOnClickListener(actionHandler);
		wDataSelectButton.setOnClickListener(actionHandler);
	}
	
    private void selectFile(int requestType)
    {
    	Intent intent = new Intent(instance.getBaseContext(), FileDialog.class);
            // The chosen path comes back in the "RESULT_PATH" extra, which onActivityResult reads
            // under the same request code.
            intent.putExtra("START_PATH", "/sdcard");
            intent.putExtra("SELECTION_MODE", 1);

            instance.startActivityForResult(intent, requestType);
    }
    
    private void inspectData()
    {
    	// vDataUri is set only from intent data or the file picker, so byte-array input always
    	// ends in the cannot-preview alert.
    	if(vDataUri != null)
    	{
    		try
    		{
        		Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
    			myIntent.setData(vDataUri);
    			this.startActivity(myIntent);
    		}
    		catch(Exception ex)
    		{
    			Alerts.show(this, getString(R.string.err_no_apps_preview));
    		}
    	}
    	else
    		Alerts.show(this, getString(R.string.err_cannot_preview));
    }
    
    private void selectCertificate()
    {
		Intent myIntent = new Intent();
		myIntent.setClass(this, MobileIdentityAccountListActivity.class);
		// The list activity returns "module" and "account" extras, which onActivityResult turns
		// into an account.
		myIntent.putExtra("returnSelected", true);
		myIntent.putExtra("filterWithPKI", true);
		this.startActivityForResult(myIntent, CERT_REQUEST);
    }
    
    private void performSignOperation()
    {
    	// Checks run in order: account first, then data, then size. Only the first failure is
    	// reported.
    	if(vSelectedCert == null)
    		operationFailed(getString(R.string.err_select_certificate));
    	else if(vData == null)
    		operationFailed(getString(R.string.err_no_pdf_to_sign));
    	else
    	{
    		// newStream(0, -1) opens a fresh substream from start to end, so the check leaves
    		// vData unread for the signer. try-with-resources closes it.
    		try (InputStream sizeCheck = vData.newStream(0, -1))
			{
				// Compares the byte count reported by available() with 2048000. For example,
				// 2,500,000 exceeds it, so an alert is shown and nothing is signed.
				if(sizeCheck.available() > 2048000)
				{
					Alerts.show(this, getString(R.string.err_size_restriction));
					return;
				}
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				// On a read error the method returns with only a stack trace and no message to the
				// user.
				return;
			}
    		
    		PKISignPdf signer = new PKISignPdf( this,
    											vSelectedCert,
    											vData,
    											vDataFileName,
    											wOverwriteFile.isChecked(),
    											wVisibleSignature.isChecked(),
    											wReasonText.getText().toString(),
    											wLocationText.getText().toString());
    		// run() is called directly, so it executes on the click handler's thread. This
    		// activity is passed in as the PKISignPdfHandler.
    		signer.run();
    	}
    }
    
    private void operationFailed(String msg)
    {
    	Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		toast.show();
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent intent )
    {
    	if(requestCode == CERT_REQUEST)
    	{
    		if(resultCode == RESULT_OK)
    		{
    			String vModule = intent.getStringExtra("module");
    			// The module name selects the module, and the account index defaults to 0 when the
    			// extra is missing. A cancelled selection keeps the previous account.
    			vSelectedCert = MobileIdentityModuleManager.instance.getModule(vModule).getAccount(this, intent.getIntExtra("account", 0));
    			wCertTitleText.setText(vSelectedCert.getAlias());
    		}
    	}
    	else if(requestCode == FILE_DATA_REQUEST)
    	{
    		if(resultCode == RESULT_OK)
    		{
    			String vFile = intent.getStringExtra("RESULT_PATH");	
    			FileInputStream fis = null;
    			
    			try
    			{
    				// Opening and closing a stream tests that the file is readable. On failure the
    				// previous data is kept.
    				fis = new FileInputStream(vFile);
    				fis.close();
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    				Alerts.show(this, getString(R.string.err_could_not_open_file) + " " + vFile);
    				return;
    			}
    			
    			if(requestCode == FILE_DATA_REQUEST)
    			{
    				try
    				{
        			vData = new SharedFileInputStream(new File(vFile));
    				}
    				catch (Exception e)
    				{
    					e.printStackTrace();
        				Alerts.show(this, getString(R.string.err_could_not_access_file));
        				return;
    				}
    				
    				// Updates the name, URI, title and visibility together, so the inspect button
    				// and labels match the new file.
    				vDataFileName = vFile;
    				vDataUri = Uri.fromFile(new File(vFile));
    				wDataTitleText.setText(vDataFileName);
    				
    				this.vDataTitle = vDataFileName;
    				this.vDataProvided = true;
    				this.wDataInspectButton.setVisibility(View.VISIBLE);
    			}
    		}
    		else
    			Alerts.show(this, getString(R.string.file_selection_canceled));
    	}
    }

	/**
	 * PKISignPdfHandler callback. The signed file string is parsed as a URI whose path the result
	 * screen reads. finish removes this form from the back stack.
	 */
	public void signComplete(String signedFile)
	{
		Intent myIntent = new Intent();
		myIntent.setClass(this, PKISignPdfResultActivity.class);
		myIntent.setData(Uri.parse(signedFile));
		myIntent.putExtra("internalRequest", vInternalRequest);
		this.startActivity(myIntent);
		finish();

	}
}
