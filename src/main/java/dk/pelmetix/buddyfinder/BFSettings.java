/*
 * Keeps login credentials, the installation ID and refresh timestamps as key/value entries in
 * TableSettings, and mirrors the credentials into WebserviceClient. Credentials are loaded at
 * startup and replaced on login; logout wipes the stored password hash, the server refresh
 * timestamp and the cached tables, while leaving the email, installation ID and local refresh
 * timestamp in place. Both timestamp getters return 0 when nothing was stored.
 */
package dk.pelmetix.buddyfinder;

import android.content.Context;
import android.text.TextUtils;

import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.database.tables.TableInvitations;
import dk.pelmetix.buddyfinder.database.tables.TableLocationUpdates;
import dk.pelmetix.buddyfinder.database.tables.TablePendingLocationUpdates;
import dk.pelmetix.buddyfinder.database.tables.TableSettings;
import dk.pelmetix.buddyfinder.database.tables.TableUsers;
import dk.pelmetix.buddyfinder.model.LoginProfile;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;
import dk.pelmetix.buddyfinder.webservice.WebserviceRequest;

import java.util.UUID;

public class BFSettings {
    private static final String INSTALLATION_ID = "installation_id";
    private static final String LOGIN_EMAIL = "login_email";
    private static final String LOGIN_HASHED_PASSWORD = "login_hashed_password";
    private static final String REFRESH_LAST_SERVER_TIMESTAMP = "refresh_last_timestamp";
    private static final String REFRESH_LAST_LOCAL_TIMESTAMP = "refresh_last_local_timestamp";

    public static void loadLoginCredentials(Context context) {
        String email = TableSettings.getString(context, LOGIN_EMAIL);
        String hashed_password = TableSettings.getString(context, LOGIN_HASHED_PASSWORD);
        // Passes on whatever TableSettings returns for missing keys, so before the first login the
        // client receives those values unchanged.
        WebserviceClient.setLoginDetails(email, hashed_password);
    }

    public static void setLoginCredentials(Context context, String email, String password) {
        // Only the SHA-256 result from BFTools is stored and handed to WebserviceClient; the plain
        // password is not kept.
        String hashed_password = BFTools.sha256(password);
        storeLoginCredentials(context, email, hashed_password);
        WebserviceClient.setLoginDetails(email, hashed_password);
    }

    private static void storeLoginCredentials(Context context, String email, String hashed_password) {
        TableSettings.put(context, LOGIN_EMAIL, email);
        TableSettings.put(context, LOGIN_HASHED_PASSWORD, hashed_password);
    }

    public static void logout(Context context) {
        TableSettings.clear(context, LOGIN_HASHED_PASSWORD);
        // After this getLastRefreshServerTimestamp returns 0, while the email row stays, so
        // getLoginEmail still returns the last address after logout.
        TableSettings.clear(context, REFRESH_LAST_SERVER_TIMESTAMP);
        TableLocationUpdates.clear(context);
        TableInvitations.clear(context);
        TableGroups.clear(context);
        TableUsers.clear(context);
        TablePendingLocationUpdates.clear(context);
        LoginProfile.clear(context);

        WebserviceClient.clearLoginDetails();
    }

    public static String getLoginEmail(Context context) {
        return TableSettings.getString(context, LOGIN_EMAIL);
    }

    public static void prepareInstallationId(Context context) {
        String installationId = TableSettings.getString(context, INSTALLATION_ID);
        // Generated once: a stored ID is reused on every later start, and a new random UUID is
        // written only when the stored value is null or empty.
        if (TextUtils.isEmpty(installationId)) {
            installationId = UUID.randomUUID().toString();
            TableSettings.put(context, INSTALLATION_ID, installationId);
        }

        WebserviceRequest.sInstallationId = installationId;
    }

    public static void setLastRefreshLocalTimestamp(Context context, long timestamp) {
        TableSettings.put(context, REFRESH_LAST_LOCAL_TIMESTAMP, timestamp);
    }

    public static long getLastRefreshLocalTimestamp(Context context) {
        Long timestamp = TableSettings.getLong(context, REFRESH_LAST_LOCAL_TIMESTAMP);
        // A missing value maps to 0, for example before the first refresh has ever been recorded.
        return timestamp == null ? 0 : timestamp;
    }

    public static void setLastRefreshServerTimestamp(Context context, long timestamp) {
        TableSettings.put(context, REFRESH_LAST_SERVER_TIMESTAMP, timestamp);
    }

    public static long getLastRefreshServerTimestamp(Context context) {
        Long timestamp = TableSettings.getLong(context, REFRESH_LAST_SERVER_TIMESTAMP);
        return timestamp == null ? 0 : timestamp;
    }
}
