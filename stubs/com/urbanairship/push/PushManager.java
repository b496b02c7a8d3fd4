/*
 * Holds one shared push state: a per-install id kept in private preferences, and delivery, which
 * does nothing until enablePush, then flattens the push's extras to strings, posts any
 * notification the builder returns under the builder's id, and broadcasts the extras, alert and id
 * to the set receiver class.
 */
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.urbanairship.UAirship;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Urban Airship SDK's PushManager: the install's push id (APID), and delivery of
 * a received push as a notification plus a broadcast to the app's intent receiver.
 */
public class PushManager {

    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

    private static final String PREFS = "com.urbanairship.push";
    private static final String PREF_APID = "apid";

    private static final PushManager INSTANCE = new PushManager();
    private static volatile boolean pushEnabled;

    private Class<? extends BroadcastReceiver> intentReceiver;
    private PushNotificationBuilder notificationBuilder;

    private PushManager() {
    }

    public static void enablePush() {
        pushEnabled = true;
    }

    public static PushManager shared() {
        return INSTANCE;
    }

    public void setIntentReceiver(Class<? extends BroadcastReceiver> receiverClass) {
        intentReceiver = receiverClass;
    }

    public void setNotificationBuilder(PushNotificationBuilder builder) {
        notificationBuilder = builder;
    }

    /** This install's push id, made once and kept; null before UAirship.takeOff. */
    public synchronized String getAPID() {
        Context context = UAirship.shared().getApplicationContext();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String apid = prefs.getString(PREF_APID, null);
        if (apid == null) {
            apid = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_APID, apid).commit();
        }
        return apid;
    }

    /** Shows the push (if the builder makes a notification) and broadcasts it to the receiver. */
    public void deliverPush(Context context, Bundle extras) {
        if (!pushEnabled || extras == null) {
            return;
        }
        Map<String, String> values = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null) {
                values.put(key, String.valueOf(value));
            }
        }
        String alert = values.get("alert");

        int notificationId = 0;
        PushNotificationBuilder builder = notificationBuilder;
        if (builder != null) {
            Notification notification = builder.buildNotification(alert, values);
            notificationId = builder.getNextId(alert, values);
            if (notification != null) {
                NotificationManager manager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(notificationId, notification);
            }
        }

        Class<? extends BroadcastReceiver> receiver = intentReceiver;
        if (receiver != null) {
            Intent intent = new Intent(ACTION_PUSH_RECEIVED);
            intent.setClass(context, receiver);
            intent.putExtras(extras);
            intent.putExtra(EXTRA_ALERT, alert);
            intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
            context.sendBroadcast(intent);
        }
    }
}
