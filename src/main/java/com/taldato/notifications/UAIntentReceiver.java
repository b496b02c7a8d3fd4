package com.taldato.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mustafaferhan.debuglog.DebugLog;
import com.taldato.utilities.GDUtilities;
import com.urbanairship.push.PushManager;

/**
 * Receives the push intents. A received inbox message is stored as the last message and, once
 * the page is ready, passed on as a local "com.taldato.push.NEW_MESSAGE" broadcast.
 */
public class UAIntentReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any other action is ignored, as is a null intent.
		if (intent == null || !PushManager.ACTION_PUSH_RECEIVED.equals(intent.getAction()))
		{
			return;
		}

		String messageID = intent.getStringExtra("message_id");
		// Only inbox messages carry an ID; there is nothing to store or open for other pushes.
		if (messageID == null)
		{
			DebugLog.d("Push received without a message_id");
			return;
		}

		// Stored before the ready check, so a message that arrives before the page is ready can
		// still be read later through GDUtilities.getLastMessageID.
		context.getSharedPreferences("GDPreference", Context.MODE_PRIVATE)
				.edit().putString("message_id", messageID).apply();

		// Until the page is ready nothing is broadcast; the stored ID is all that is kept.
		if (GDUtilities.getJavascriptReadyFlag())
		{
			Intent messageIntent = new Intent("com.taldato.push.NEW_MESSAGE");
			messageIntent.putExtra("message_id", messageID);
			// Type and title are passed on as null when the push lacks them.
			messageIntent.putExtra("message_type", intent.getStringExtra("message_type"));
			messageIntent.putExtra("message_title", intent.getStringExtra("message_title"));

			LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);
		}
	}
}
