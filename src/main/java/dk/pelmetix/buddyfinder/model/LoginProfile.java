/*
 * Describes the signed-in user and persists it as three settings entries through TableSettings.
 * store writes the entries, retrieve rebuilds a profile from them, clear removes all three, and
 * getId reads only the id. A profile is only read back after store has saved an id.
 */
package dk.pelmetix.buddyfinder.model;

import android.content.Context;

import dk.pelmetix.buddyfinder.database.tables.TableSettings;

public class LoginProfile {
	private static final String SETTING_ID = "loginprofile_id";
	private static final String SETTING_USERNAME = "loginprofile_username";
	private static final String SETTING_DISPLAYNAME = "loginprofile_displayname";
	
	/**
	 * Returned by retrieve when no id is stored. Its null displayname makes getBestName fall back
	 * to the username text.
	 */
	public static final LoginProfile NO_LOGIN_PROFILE = new LoginProfile(0, "(Ukendt)", null);
	
	public final int id;
	public final String username;
	public final String displayname;

	public LoginProfile(int id, String username, String displayname) {
		this.id = id;
		this.username = username;
		this.displayname = displayname;
	}	
	
	public String getBestName() {
		// Prefers the display name and falls back to the username when the display name is null.
		return displayname != null ? displayname : username;
	}

	public void store(Context context) {
		TableSettings.put(context, SETTING_ID, id);
		TableSettings.put(context, SETTING_USERNAME, username);
		TableSettings.put(context, SETTING_DISPLAYNAME, displayname);
	}
	
	public static LoginProfile retrieve(Context context) {
		Integer id = TableSettings.getInt(context, SETTING_ID);
		// The presence of the id alone decides whether a profile exists. Username and displayname
		// are then read without a check of their own.
		if (id != null) {
			String username = TableSettings.getString(context, SETTING_USERNAME);
			String displayname = TableSettings.getString(context, SETTING_DISPLAYNAME);
			return new LoginProfile(id, username, displayname);
		} else {
			return NO_LOGIN_PROFILE;
		}
	}
	
	public static void clear(Context context) {
		TableSettings.clear(context, SETTING_ID);
		TableSettings.clear(context, SETTING_USERNAME);
		TableSettings.clear(context, SETTING_DISPLAYNAME);
	}
	
	/**
	 * Retrieves only the user id from the settings.
	 */
	public static Integer getId(Context context) {
		return TableSettings.getInt(context, SETTING_ID);
	}
}
