/*
 * Shows the path of a signed PDF received as intent data and lets the user open it in a viewer or
 * share it, both through an app chooser. onCreate prepares widgets before reading the intent
 * because handleIntent writes the path into wSigLabel. If there is no intent, the activity
 * finishes.
 */
package nerd.mobileidentity.pki.actions;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.util.ArrayList;

import nerd.mobileidentity.R;

public class PKISignPdfResultActivity extends SherlockFragmentActivity
{
	private Button wViewButton = null;
	private Button wSendButton = null;
	private Button wBackButton = null;
	private TextView wSigLabel = null;
	
	String vPdfFile = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_pki_sign_pdf_result);
		getSupportActionBar();	
		this.prepWidgets();
		this.handleIntent();
		this.setupActionHandling();
	}

	private void prepWidgets()
	{
		wViewButton = (Button) findViewById(R.id.viewButton);
		wSendButton = (Button) findViewById(R.id.sendButton);
		wBackButton = (Button) findViewById(R.id.backButton);
		wSigLabel = (TextView) findViewById(R.id.sigFile);
	}
	
	private void handleIntent()
	{
		if(this.getIntent() != null)
		{
			Intent intent = this.getIntent();
			// Only the path of the intent data is kept. Both actions rebuild a file URI from it.
			vPdfFile = intent.getData().getPath();
			
			wSigLabel.setText(vPdfFile);

		}
		else
		{
			finish();
		}
	}
	
	private void setupActionHandling()
	{
		View.OnClickListener actionHandler = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				switch(v.getId())
				{
				case R.id.sendButton:
					sendPDF();
					break;
				case R.id.backButton:
					finish();
					break;
				case R.id.viewButton:
					viewPDF();
					break;
				}
			}
		};
		
		wViewButton.setOnClickListener(actionHandler);
		wSendButton.setOnClickListener(actionHandler);
		wBackButton.setOnClickListener(actionHandler);
	}
	
	public void viewPDF()
	{
        Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW);
        Uri path = Uri.fromFile(new File(vPdfFile));
        viewIntent.setDataAndType(path, "application/pdf");
        // The intent goes through a chooser titled with the view_pdf string, so the user picks the
        // PDF viewer.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(Intent.createChooser(viewIntent, getString(R.string.view_pdf)));
	}
	
	public void sendPDF()
	{
	    // ACTION_SEND_MULTIPLE takes its attachments as a list in EXTRA_STREAM. Here the list
	    // holds the single signed file, typed as application/pdf.
	    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
	    emailIntent.setType("application/pdf");
	    ArrayList<Uri> uris = new ArrayList<Uri>();
	    Uri path = Uri.fromFile(new File(vPdfFile));
	    uris.add(path);
	    emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
	    this.startActivity(Intent.createChooser(emailIntent,getString(R.string.send_pdf)));
	}
}
