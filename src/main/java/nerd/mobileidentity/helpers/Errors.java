/*
 * Base class for error reporting. Subclasses set errorClass, prefix and vErrorMessages, and
 * implement showErrorResult, usually by passing it to showErrorResultInternal. That method starts
 * the errorClass activity with the extras "error.code" and "error.msg". With the default prefix,
 * id 5 gives the code "generic.5". An id that is not in the map gives a fixed fallback message.
 */
package nerd.mobileidentity.helpers;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

public abstract class Errors {
	public Class errorClass = null;
	public String prefix = "generic.";

	public Map<Integer, String> vErrorMessages = null;

	public String getErrorCode(Integer id) {
		return prefix + id.toString();
	}

	public String getErrorMessage(Integer id) {
		return (vErrorMessages.containsKey(id)) ? vErrorMessages.get(id) : "error message not available";
	}

	public static void log(String s) {
		Logger.log(s);
	}

	public abstract void showErrorResult(Context ctx, String code, String error);

	public abstract void showErrorResult(Context ctx, Integer id);

	protected void showErrorResultInternal(Context ctx, String code, String error) {
		Intent newIntent = new Intent(ctx, errorClass);
		newIntent.putExtra("error.code", code);
		newIntent.putExtra("error.msg", error);
		ctx.startActivity(newIntent);
	}

	protected void showErrorResultInternal(Context ctx, Integer id) {
		showErrorResultInternal(ctx, getErrorCode(id), getErrorMessage(id));
	}
}
