package com.taldato.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.taldato.data.GDiBeaconEvent;
import com.taldato.nativeshell.GDApplication;
import com.taldato.nativeshell.GDCordovaActivity;
import com.taldato.okw.R;
import com.urbanairship.push.PushNotificationBuilder;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the tray notifications for pushes and for beacon events seen while the app is in the
 * background. A tap opens GDCordovaActivity.
 */
public class GDNotificationBuilder implements PushNotificationBuilder
{

	/**
	 * Changing the ID creates a separate channel. Settings the user chose for the old channel do
	 * not carry over.
	 */
	private static final String kChannelID = "gd_default";

	/**
	 * Push notification ids count up from here, well apart from the beacon event ids used by
	 * showLocalNotification.
	 */
	private static final AtomicInteger mNextPushID = new AtomicInteger(100000);

	@Override
	public Notification buildNotification(String alert, Map<String, String> extras)
	{
		Context context = GDApplication.getAppContext();

		Intent openIntent = new Intent(context, GDCordovaActivity.class);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// All push taps share request code 0. That is harmless because openIntent carries no
		// extras.
		PendingIntent tapIntent = PendingIntent.getActivity(context, 0, openIntent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		return newBuilder(context, tapIntent)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(alert)
				.build();
	}

	@Override
	public int getNextId(String alert, Map<String, String> extras)
	{
		// The first push gets 100001. Each push gets its own ID, so none replaces an earlier one.
		return mNextPushID.incrementAndGet();
	}

	/**
	 * Posts the event's title and body under the event's id; a tap hands the event to
	 * GDCordovaActivity.onStart through string extras.
	 */
	public static void showLocalNotification(GDiBeaconEvent event, Context context)
	{
		Intent openIntent = new Intent(context, GDCordovaActivity.class);
		// SINGLE_TOP reuses GDCordovaActivity when it is already on top instead of stacking a
		// second one.
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		openIntent.putExtra("actionType", event.getActionType());
		openIntent.putExtra("action", event.getAction());
		// Sent as a string, like every other extra here.
		openIntent.putExtra("eventID", Integer.toString(event.getEventID()));
		openIntent.putExtra("messageTitle", event.getMessageTitle());
		openIntent.putExtra("systemID", event.getSystemID());
		openIntent.putExtra("systemKey", event.getSystemKey());
		openIntent.putExtra("uuid", event.getUUID());
		openIntent.putExtra("majorValue", event.getMajorString());
		openIntent.putExtra("minorValue", event.getMinorString());

		// One request code per event, so each notification keeps its own extras.
		PendingIntent tapIntent = PendingIntent.getActivity(context, event.getEventID(), openIntent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = newBuilder(context, tapIntent)
				.setContentTitle(event.getMessageTitle())
				.setContentText(event.getMessageBody())
				.build();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The same ID as the request code. A later notification for the same event replaces the
		// earlier one in the tray.
		notificationManager.notify(event.getEventID(), notification);
	}

	@SuppressWarnings("deprecation")
	private static Notification.Builder newBuilder(Context context, PendingIntent tapIntent)
	{
		Notification.Builder builder;
		// From Android O a notification must name a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating an existing channel again does nothing.
			notificationManager.createNotificationChannel(new NotificationChannel(kChannelID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, kChannelID);
		}
		else
		{
			builder = new Notification.Builder(context);
		}

		return builder
				.setSmallIcon(R.drawable.app_icon)
				.setAutoCancel(true)
				.setContentIntent(tapIntent);
	}
}
