package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Urban Airship SDK's GCMPushReceiver: takes the GCM RECEIVE broadcast and hands
 * the push's extras to PushManager.
 */
public class GCMPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            PushManager.shared().deliverPush(context, extras);
        }
    }
}
