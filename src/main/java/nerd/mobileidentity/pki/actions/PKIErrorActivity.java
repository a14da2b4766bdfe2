/*
 * Shows an error code and message taken from the launching intent, with a back button that closes
 * the screen.
 */
package nerd.mobileidentity.pki.actions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import nerd.mobileidentity.R;

public class PKIErrorActivity extends SherlockFragmentActivity
{

	String vError = null;
	String vErrorMessage = null;

	TextView wSigLabel = null;

	TextView wErrorCode = null;
	TextView wErrorMessage = null;

	Button wBackButton = null;

	View wSuccessView = null;
	View wFailView = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_pki_error);

		getSupportActionBar();

		// handleIntent must run before prepWidgets, which copies the extracted values into the
		// text views.
		handleIntent();

		prepWidgets();
		prepActionHandling();
	}

	private void prepWidgets()
	{
		wBackButton = (Button) findViewById(R.id.backButton);

		wErrorCode = (TextView) findViewById(R.id.errorCode);
		wErrorMessage = (TextView) findViewById(R.id.errorMessage);

		// A null value leaves the layout's default text in place.
		if (vError != null)
			wErrorCode.setText(vError);
		if (vErrorMessage != null)
			wErrorMessage.setText(vErrorMessage);
	}

	private void prepActionHandling()
	{
		View.OnClickListener actionHandler = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
				case R.id.backButton:
					finish();
				}
			}
		};

		wBackButton.setOnClickListener(actionHandler);
	}

	private void handleIntent()
	{
		if (getIntent() == null)
			return;
		Intent myIntent = getIntent();

		// "code" takes precedence over "error.code", and "message" over "error.msg", so either
		// naming of the extras is accepted.
		if (myIntent.hasExtra("code"))
			vError = myIntent.getStringExtra("code");
		else if (myIntent.hasExtra("error.code"))
			vError = myIntent.getStringExtra("error.code");

		if (myIntent.hasExtra("message"))
			vErrorMessage = myIntent.getStringExtra("message");
		else if (myIntent.hasExtra("error.msg"))
			vErrorMessage = myIntent.getStringExtra("error.msg");

	}
}
