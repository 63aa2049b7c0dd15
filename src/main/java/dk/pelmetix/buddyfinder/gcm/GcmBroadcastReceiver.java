/*
 * Receives Google Cloud Messaging pushes. Send-error and deleted-message events are only shown in
 * a toast and logged. Any other message is read as a JSON string from the "data" extra, whose "t"
 * field picks a payload kind: "pl" carries a user and a location update, and "inv" carries a user
 * and an invitation. Each payload is written to its local tables and then shown as a notification
 * that opens MainActivity. Each kind has one fixed notification ID, so a newer notification
 * replaces the older one of the same kind.
 */
package dk.pelmetix.buddyfinder.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import dk.pelmetix.buddyfinder.BFApplication;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.database.tables.TableInvitations;
import dk.pelmetix.buddyfinder.database.tables.TableLocationUpdates;
import dk.pelmetix.buddyfinder.database.tables.TableUsers;
import dk.pelmetix.buddyfinder.main.MainActivity;
import dk.pelmetix.buddyfinder.model.Invitation;
import dk.pelmetix.buddyfinder.model.LocationUpdate;
import dk.pelmetix.buddyfinder.model.User;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This <code>BroadcastReceiver</code> receives GCM Intents, extracts the
 * enclosed data and posts the corrects notifications.
 * </p>
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		final String messageType = gcm.getMessageType(intent);

		// Send errors and server-side deletions store nothing; their extras are only shown briefly
		// and logged.
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			String msg = String.format("GCM Send error: %s",intent.getExtras().toString());
			
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			BFApplication.logDebug(msg);
			
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
				.equals(messageType)) {
			String msg = String.format("GCM Deleted messages on server: %s",intent.getExtras().toString());
			
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			BFApplication.logDebug(msg);

		} else {
			// Every other message type, including ordinary messages, is expected to carry its JSON
			// under "data"; if that key is absent, the extras are only logged.
			final Bundle extras = intent.getExtras();
			final String data = extras.getString("data", null);

			if (data != null) {
				postNotification(context, data);
			} else {
				BFApplication.logDebug(String.format("GCM received: %s",intent.getExtras().toString()));
			}
		}

		// Reports success to the broadcast sender whichever branch ran.
		setResultCode(Activity.RESULT_OK);
	}

	private void postNotification(final Context context, final String json) {
		try {
			// A missing "t" yields null, which matches neither known kind and falls through to the
			// unknown-type log, while malformed JSON makes the constructor throw the JSONException
			// caught below.
			final String type =new JSONObject(json).optString("t",null);

			BFApplication.logVerbose("Incoming GCM Message: %s",json);
			
			if ("pl".equals(type)) {
				// Gson maps the JSON keys "u" and "loc" onto the payload fields by name; the "t"
				// key has no field and is ignored.
				final LocationUpdatePayload obj = WebserviceClient.GSON.fromJson(json,LocationUpdatePayload.class);
				// Both tables are written before the notification is posted, so the data is stored
				// by the time the user can tap it.
				TableLocationUpdates.update(context,obj.loc);
			    TableUsers.update(context, obj.u);
			    postLocationUpdateNotification(context, obj);
			    
			} else if ("inv".equals(type)) {
				final InvitationPayload obj = WebserviceClient.GSON.fromJson(json,InvitationPayload.class);
				TableInvitations.update(context,obj.inv);
			    TableUsers.update(context, obj.u);
			    postInvitationNotification(context, obj);
			} else {
				BFApplication.logDebug("Unknown notification type: %s (%s)",type,json);
			}
		} catch (JSONException e) {
			BFApplication.logError(e,"Json parse error: %s",json);
		}
	}

	private void postLocationUpdateNotification(final Context context,final LocationUpdatePayload payload) {
		BFApplication.logDebug("Posting notification (%s)",payload.u.getBestName());

        // "show_location_id" carries the stored location's id so MainActivity can open it, and
        // "from_notification" marks where the launch came from.
        final Intent startActivityIntent = new Intent(context,MainActivity.class);
        startActivityIntent.putExtra("show_location_id",payload.loc.id);
        startActivityIntent.putExtra("from_notification",true);
        
        // The notification ID doubles as the request code, and FLAG_UPDATE_CURRENT replaces the
        // extras of an existing matching PendingIntent, so tapping always opens the most recent
        // location.
        final PendingIntent contentIntent = PendingIntent
                .getActivity(context,NOTIFICATION_ID_POST_LOCATION,startActivityIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_stat_notify)
        .setContentTitle(payload.u.getBestName())
        .setContentIntent(contentIntent)
        .setAutoCancel(true);

        // With a comment, the ticker reads "Name: comment" and the body shows the comment;
        // otherwise both use a fixed Danish phrase.
        if (payload.loc.comment != null) {
        	nb.setTicker(String.format("%s: %s",payload.u.getBestName(),payload.loc.comment));
        	nb.setContentText(payload.loc.comment);
        } else {
        	nb.setTicker(String.format("%s har delt sin placering",payload.u.getBestName()));
        	nb.setContentText("har delt sin placering");
        }
        
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Reusing ID 1 replaces any location notification still showing instead of stacking a new
        // one.
        nm.notify(NOTIFICATION_ID_POST_LOCATION, nb.build());
    
	}
	
	private void postInvitationNotification(final Context context,final InvitationPayload payload) {
		BFApplication.logDebug("Posting notification (%s)",payload.u.getBestName());

        final Intent startActivityIntent = new Intent(context,MainActivity.class);
        startActivityIntent.putExtra("show_invitations",true);
        startActivityIntent.putExtra("from_notification",true);
        
        final PendingIntent contentIntent = PendingIntent
                .getActivity(context,NOTIFICATION_ID_INVITATION,startActivityIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_stat_notify)
        .setContentTitle(payload.u.getBestName())
        .setContentIntent(contentIntent)
        .setAutoCancel(true);

        // The invitation text names the inviting user and the group title taken from the payload.
        nb.setTicker(String.format("%s har inviteret dig til gruppen %s",payload.u.getBestName(),payload.inv.groupTitle));
    	nb.setContentText(String.format("har inviteret dig til gruppen %s",payload.inv.groupTitle));
    	
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Reusing ID 2 keeps at most one invitation notification visible.
        nm.notify(NOTIFICATION_ID_INVITATION, nb.build());
    
	}
	
	/**
	 * Gson target for "pl" messages.
	 */
	private static class LocationUpdatePayload {
		public User u;
		public LocationUpdate loc;
	}
	
	/**
	 * Gson target for "inv" messages, read from the keys "u" and "inv".
	 */
	private static class InvitationPayload {
		public User u;
		public Invitation inv;
	}
	
	
	/**
	 * These two values must stay distinct: they act as both notification IDs and PendingIntent
	 * request codes, so the two kinds neither replace each other's notifications nor overwrite
	 * each other's intent extras.
	 */
	private static final int NOTIFICATION_ID_POST_LOCATION = 1;
	private static final int NOTIFICATION_ID_INVITATION = 2;
}
