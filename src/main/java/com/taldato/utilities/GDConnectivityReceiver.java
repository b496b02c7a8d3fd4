package com.taldato.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldato.eventbus.EventBus;

/**
 * Posts "network.connection.changed" with the new online state whenever connectivity changes.
 */
public class GDConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Posts on every broadcast, even when the online state has not changed.
		EventBus.getDefault().post("network.connection.changed", GDUtilities.isOnline(context));
	}
}
