package com.urbanairship.push;

import android.app.Notification;

import java.util.Map;

/** Stand-in for the Urban Airship SDK's PushNotificationBuilder: turns a push into a notification. */
public interface PushNotificationBuilder {

    /** May return null to show nothing. */
    Notification buildNotification(String alert, Map<String, String> extras);

    int getNextId(String alert, Map<String, String> extras);
}
