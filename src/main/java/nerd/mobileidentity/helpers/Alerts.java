/*
 * Shows a status string as a short or long Android toast in the given context.
 */
package nerd.mobileidentity.helpers;

import android.content.Context;
import android.widget.Toast;

public class Alerts {
	public static void show(Context context, String status) {
		Toast.makeText(context, status, Toast.LENGTH_SHORT).show();
	}

	public static void showLong(Context context, String status) {
		Toast.makeText(context, status, Toast.LENGTH_LONG).show();
	}
}
