/*
 * Shows an error code and message taken from the starting intent, with one OK button that closes
 * the screen. onCreate first fills both texts with the R.string.na text and the button with the
 * R.string.ok text. processIntent then overrides the texts from the extras, and prepWidgets puts
 * the results on screen.
 */
package nerd.mobileidentity.modules.spi.actions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import nerd.mobileidentity.R;

public class SPIErrorActivity extends SherlockFragmentActivity {
	SPIErrorActivity instance = null;
	
	private Button wOKButton = null;       // Result button
	
	View.OnClickListener actionHandler = null;
	
	private String vButton = null;         // Button text
	private String vError = null;          // Error status
	private String vErrorMessage = null;   // Error message
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spi_error);
		getSupportActionBar();
		vButton = getString(R.string.ok);
		vError = getString(R.string.na);
		vErrorMessage = getString(R.string.na);
		// Must come after the defaults are set, so extras can override them, and before
		// prepWidgets, which displays the final values.
		processIntent();
		prepWidgets();
		prepActionHandling();
	}

	private void processIntent() {
		if (getIntent() != null) {
			Intent myIntent = getIntent();
			if (myIntent.hasExtra("code")) {
				// "code" wins over "error.code" when both are present, and "message" likewise wins
				// over "error.msg"; when neither key of a pair is present, that text keeps its
				// default.
				vError = myIntent.getStringExtra("code");           // Get error code
			} else if (myIntent.hasExtra("error.code")) {
				vError = myIntent.getStringExtra("error.code");     // Get error code (alternate)
			}
			if (myIntent.hasExtra("message")) {
				vErrorMessage = myIntent.getStringExtra("message"); // Get error message
			} else if (myIntent.hasExtra("error.msg")) {
				vErrorMessage = myIntent.getStringExtra("error.msg");//Get error message (alternate)
			}
		}
	}
	
	private void prepWidgets() {
		wOKButton = (Button) findViewById(R.id.okButton);
		TextView errorCodeView = (TextView)findViewById(R.id.errorCode);
		TextView errorMessageView = (TextView)findViewById(R.id.errorMessage);
		errorCodeView.setText(vError);
		errorMessageView.setText(vErrorMessage);
		// The button text always comes from vButton, which no intent extra changes.
		wOKButton.setText(vButton);
	}
	
	private void prepActionHandling() {
		actionHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.okButton:
					// OK simply closes the screen and sets no result.
					finish();
					break;
				}
			}
		};
		
		wOKButton.setOnClickListener(actionHandler);		
	}
}
