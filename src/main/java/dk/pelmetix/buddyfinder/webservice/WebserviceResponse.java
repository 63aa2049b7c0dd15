/*
 * Base of parsed webservice replies, where a non-null error object marks a failure. croutonError
 * shows that failure, using a local string for known error types and the server's own message for
 * any other type.
 */
package dk.pelmetix.buddyfinder.webservice;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.R;

public class WebserviceResponse {
	public static class Error {
		public String type;
		public String message;
	}

	public Error error;

	@Override
	public String toString() {
		return "WebserviceResponse [error=" + error + "]";
	}
	
	public Integer getErrorMessageStringRes(String errorType) {
		// Maps "login_failed" to its own string and the three invalid_* types to the general
		// error; any other type returns null. errorType must be non-null.
		if (errorType.equals("login_failed")) {
			return R.string.error_general_login_failed;
		}
		if (errorType.equals("invalid_action")
				|| errorType.equals("invalid_json")
				|| errorType.equals("invalid_request")) {
			return R.string.error_general;
		}
		return null;
	}

	public void croutonError(BFActivity bfActivity) {
		// Does nothing when the reply carries no error.
		if (error != null) {
			Integer errorMessageStringRes = getErrorMessageStringRes(error.type);
			String errorMessage = errorMessageStringRes != null ? bfActivity.getString(errorMessageStringRes) : error.message;
			Crouton.showText(bfActivity, errorMessage, Style.ALERT);
		}
	}
}
