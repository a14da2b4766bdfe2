/*
 * Shows the about screen. It appends the installed package's version name to the version label and
 * makes one view open a fixed web address through whatever app handles ACTION_VIEW.
 */
package nerd.mobileidentity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class MobileIdentityAbout extends SherlockFragmentActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        
        try {
			// The version name comes from the package manager entry for this app's own package;
			// flags 0 ask for no extra details.
			String app_ver = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			
			TextView vField = ((TextView) findViewById(R.id.versionField));
			// Appends to the text the layout already holds, so a label reading "Version" would
			// become "Version: 1.2".
			vField.setText(vField.getText().toString() + ": " + app_ver);
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the label keeps its layout text and only a stack trace is
			// printed.
			e.printStackTrace();
		}
        
        View.OnClickListener actionHandler = new View.OnClickListener () {
			public void onClick (View v) {
				// Perform action on clicks
				switch( v.getId() ) {
				case R.id.nerdView:
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
					startActivity(intent);
					break;
					
				default:
					break;
				}
			}  
		};
		
		View nerdView = findViewById(R.id.nerdView);
		nerdView.setOnClickListener( actionHandler );
    }
}
