/*
 * Sends webservice requests as JSON over one shared asynchronous HTTP client and turns the replies
 * back into response objects. Login details are held in static fields and copied into each
 * authenticated request at post time, so setLoginDetails must run before such requests are posted.
 * GsonHttpResponseHandler parses the body into the given response class and routes it to an error
 * callback or a success callback. GsonProgressHttpResponseHandler adds a cancelable progress
 * dialog tied to an activity and shows errors as croutons.
 */
package dk.pelmetix.buddyfinder.webservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.BFApplication;
import dk.pelmetix.buddyfinder.R;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public class WebserviceClient {
	/**
	 * Read once, at class load, so the system property must be set before this class is first
	 * used.
	 */
	private static final String URL = System.getProperty("buddyfinder.webservice.url", "https://webservice.example/json");
	private static final String CONTENT_TYPE = "application/json";
	/**
	 * Java field names are turned into lowercase names with underscores, so appVer goes out as
	 * app_ver while installation_id stays the same.
	 */
	public static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.create();
	
	// loopj Async http client
	static AsyncHttpClient client = new AsyncHttpClient();
	static {
		// Applies to every request, because this one client serves all posts and the dialog's
		// cancel path.
		client.setTimeout(10000); // 10 sec
	}
	
	private static String sEmail = null;
	private static String sHashedPassword = null;
	
	/**
	 * Shared by all callers; the values only take effect on requests posted after this call.
	 */
	public static void setLoginDetails(String email, String hashedPassword) {
		sEmail = email;
		sHashedPassword = hashedPassword;
	}
	
	public static void clearLoginDetails() {
		sEmail = null;
		sHashedPassword = null;
	}
	
	public static boolean hasLoginDetails() {
		return sEmail != null && sHashedPassword != null;
	}

	/**
	 * Does an asynchronous http POST of the request object formatted as JSON.
	 */
	public static void post(final Context context, WebserviceRequest request, GsonHttpResponseHandler responseHandler) {
		// Copies in the current static credentials. If none are set, the fields stay null, and
		// Gson, which skips null fields by default, leaves them out of the body.
		if (request instanceof WebserviceAuthenticatedRequest) {
			((WebserviceAuthenticatedRequest)request).setLoginDetails(sEmail, sHashedPassword);
		}
		HttpEntity postContent;
		try {
			String requestString = GSON.toJson(request);
			// Only the action is logged; the request body carries login details
			Log.i("TAG", String.format("Request: %s", request.action));
			postContent = new StringEntity(requestString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to be
			// reached.
			throw new RuntimeException(e);
		}
		// The context passed here is what cancelRequests later matches on, so the progress dialog
		// can only cancel requests posted with that same activity.
		client.post(context, URL, postContent, CONTENT_TYPE, responseHandler);
	}
	
	/**
	 * Automatically parses the json-formatted string into the model object, including error handling.
	 */
	public static abstract class GsonHttpResponseHandler extends AsyncHttpResponseHandler {
		/**
		 * The concrete WebserviceResponse subclass that Gson builds from the reply body.
		 */
		private final Class<? extends WebserviceResponse> mResponseClass; 
		
		public GsonHttpResponseHandler(Class<? extends WebserviceResponse> responseClass) {
			this.mResponseClass = responseClass;
		}
		
		public abstract void onWebserviceResponse(WebserviceResponse response);
		public abstract void onWebserviceError(WebserviceResponse response);
		
		@Override
		public void onSuccess(String response) {
			BFApplication.logVerbose("Webservice response: %s", response);
			WebserviceResponse webserviceResponse = GSON.fromJson(response, mResponseClass);
			// Any reply that carries an error object goes to onWebserviceError instead of
			// onWebserviceResponse, even though the HTTP call itself succeeded.
			if (webserviceResponse.error != null) {
				onWebserviceError(webserviceResponse);
			} else {
				onWebserviceResponse(webserviceResponse);
			}
		}
	}
	
	public static abstract class GsonProgressHttpResponseHandler extends GsonHttpResponseHandler {
		private final BFActivity mActivity;
		/**
		 * When this is false, onStart shows nothing and onFinish finds no dialog to dismiss.
		 */
		private final boolean mShowProgressDialog;
		private ProgressDialog mProgressDialog;
		
		public GsonProgressHttpResponseHandler(BFActivity activity, Class<? extends WebserviceResponse> responseClass) {
			this(activity, responseClass, true);
		}

		public GsonProgressHttpResponseHandler(BFActivity activity, Class<? extends WebserviceResponse> responseClass, boolean showProgressDialog) {
			super(responseClass);
			this.mActivity = activity;
			this.mShowProgressDialog = showProgressDialog;
		}
		
		public BFActivity getBFActivity() {
			return mActivity;
		}
		
		@Override
		public void onStart() {
			if (mShowProgressDialog) {
				// The dialog is indeterminate and cancelable; cancelling it aborts, with
				// interruption, every request posted with this activity as context.
				mProgressDialog = ProgressDialog.show(mActivity, null,
					mActivity.getString(R.string.webservice_progress_dialog_content),
					true, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							client.cancelRequests(mActivity, true);
						}
				});
			}
		}

		@Override
		public void onFinish() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				try {
					mProgressDialog.dismiss();
					// Cleared only after a successful dismiss, so a dismiss that throws leaves the
					// reference in place.
					mProgressDialog = null;
				} catch (IllegalArgumentException e) {
					// Ignored: the dialog may no longer be attached
				}
			}
		}

		@Override
		public abstract void onWebserviceResponse(WebserviceResponse response);
		
		@Override
		public void onWebserviceError(WebserviceResponse response) {
			// Shows the error to the user as a crouton on the activity.
			response.croutonError(mActivity);
		}
		
		@Override
		public void onFailure(Throwable t, String response) {
			// The raw response string is formatted into a string resource and shown as an alert
			// crouton.
			Crouton.showText(mActivity, mActivity.getString(R.string.error_http_failure_format, response), Style.ALERT);
		}
		
	}

}
