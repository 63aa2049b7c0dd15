/*
 * Base of every webservice request: each request records the installation id, the app version code
 * and its action name when it is constructed.
 */
package dk.pelmetix.buddyfinder.webservice;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class WebserviceRequest {
	public static String sInstallationId;
	public static int sAppVersionCode = 0;
	
	public final String installation_id;
	public final int appVer;
	public final String action;
	
	public WebserviceRequest(String action) {
		// Takes a snapshot of the statics now, so initialize and sInstallationId must be set
		// before any request is built. Otherwise appVer is 0 and installation_id is null.
		this.installation_id = sInstallationId;
		this.appVer = sAppVersionCode;
		this.action = action;
	}
	
	public static void initialize(Context context) {
		try {
			// If the package lookup fails, the version is set to -1, which differs from the
			// default 0 left when initialize never ran.
			sAppVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			sAppVersionCode = -1;
		}
	}
	
}
