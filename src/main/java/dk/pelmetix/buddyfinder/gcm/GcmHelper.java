/*
 * Obtains a GCM registration ID and caches it in a private preferences file, together with an
 * expiry time one week ahead and the app's version code. registerForGcm first reads the cache. A
 * cached ID is discarded when the stored version code differs from the installed one or when its
 * expiry has passed. In that case an AsyncTask registers again off the main thread and stores the
 * new ID. The shared static sRegistrationId holds the current ID and stays null until a cached or
 * newly registered ID is available.
 */
package dk.pelmetix.buddyfinder.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import dk.pelmetix.buddyfinder.BFApplication;

import java.io.IOException;

/**
 * <p>
 * Helper for registering with GCM.
 * </p>
 */
public class GcmHelper {
	/**
	 * 1000*60*60*24*7 = 604,800,000 ms, which still fits in an int.
	 */
	private static final int REGISTRATION_EXPIRY_TIME_MILLIS = 1000 * 60 * 60 * 24 * 7; // 1 Week

	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID"; // GCM Sender ID
	private static final String PREFERENCES_FILE = "gcm_prefs";
	private static final String PREFERENCE_REGISTRATION_ID = "registration_id";
	private static final String PREFERENCE_REGISTRATION_ID_EXPIRY_TIMESTAMP = "registration_id_timestamp";
	private static final String PREFERENCE_APP_VERSION = "app_version";

	/**
	 * Set from the cache by registerForGcm, or from the background thread once registration
	 * completes.
	 */
	public static String sRegistrationId;

	public static void registerForGcm(final Context context) {
		sRegistrationId = getStoredRegistrationId(context);

		// isEmpty covers both the null returned for a cleared or missing cache and an empty
		// string.
		if (TextUtils.isEmpty(sRegistrationId)) {
			registerForGcmInBackground(context);
		}
	}

	private static void registerForGcmInBackground(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					final GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(context);
					// register makes a blocking network call, so it runs in doInBackground; on
					// IOException nothing is stored, and a later registerForGcm call tries again.
					final String registrationId = gcm.register(GCM_SENDER_ID);

					storeRegistrationId(context, registrationId);
				} catch (IOException ex) {
					BFApplication.logError(ex, "Error registering for GCM");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.execute(null, null, null);
	}

	private static SharedPreferences getSharedPreferences(final Context context) {
		return context.getSharedPreferences(PREFERENCES_FILE,Context.MODE_PRIVATE);
	}
	
	private static String getStoredRegistrationId(final Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		String registrationId = prefs.getString(PREFERENCE_REGISTRATION_ID,null);
		// A missing entry defaults to Integer.MIN_VALUE, so a cache without a version is treated
		// as a version mismatch and cleared.
		int appVersion = prefs.getInt(PREFERENCE_APP_VERSION,Integer.MIN_VALUE);
		
		// A missing expiry defaults to -1 in isRegistrationExpired, which always counts as
		// expired, so incomplete caches are cleared too.
		if (appVersion != getAppVersion(context) || isRegistrationExpired(context)) {
			// Clear preferences
			prefs.edit()
			.remove(PREFERENCE_REGISTRATION_ID)
			.remove(PREFERENCE_REGISTRATION_ID_EXPIRY_TIMESTAMP)
			.remove(PREFERENCE_APP_VERSION)
			.commit();
			
			registrationId = null;
		} else {
			BFApplication.logDebug("Retrieved GCM Registration ID: %s",registrationId);
		}

		return registrationId;
	}

	private static void storeRegistrationId(final Context context, final String regId) {
		BFApplication.logDebug("Storing GCM Registration ID: %s",regId);
		
		sRegistrationId = regId;
		
		final SharedPreferences prefs = getSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFERENCE_REGISTRATION_ID, regId);
		// The stored value is the expiry moment, not the registration time; registering at time T
		// stores T + 604,800,000.
		editor.putLong(PREFERENCE_REGISTRATION_ID_EXPIRY_TIMESTAMP, System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MILLIS);
		editor.putInt(PREFERENCE_APP_VERSION, getAppVersion(context));
		// commit writes synchronously, which is acceptable here because this runs on the
		// background thread.
		editor.commit();
	}

	private static boolean isRegistrationExpired(final Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		final long expirationTime = prefs.getLong(PREFERENCE_REGISTRATION_ID_EXPIRY_TIMESTAMP, -1);

		return System.currentTimeMillis() > expirationTime;
	}

	private static int getAppVersion(Context context) {
		try {
			final PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
