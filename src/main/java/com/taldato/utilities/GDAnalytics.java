/*
 * Forwards native events to one shared Mixpanel instance, which setupInstance must create first.
 * Until then, each track call logs and drops its event, and flushEvents does nothing. The beacon,
 * website and call trackers flatten their arguments into a JSONObject through properties. They
 * then pass it to track with a fixed or enum-supplied event name.
 */
package com.taldato.utilities;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mustafaferhan.debuglog.DebugLog;
import com.taldato.data.GDiBeaconEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static front to Mixpanel for the events tracked by native code.
 */
public class GDAnalytics
{

	private static MixpanelAPI mMixpanelInstance = null;

	public static void setupInstance(String token, Context context)
	{
		// A later call replaces the instance with the one for the new token.
		mMixpanelInstance = MixpanelAPI.getInstance(context, token);
	}

	public static void trackAppOpened()
	{
		track("App Opened", new JSONObject());
	}

	public static void trackAppClosed()
	{
		track("App Closed", new JSONObject());
	}

	public static void flushEvents()
	{
		if (mMixpanelInstance != null)
		{
			mMixpanelInstance.flush();
		}
	}

	public static void trackBeaconEvent(GDConstants.AnalyticEventType type, GDiBeaconEvent event)
	{
		// The numeric event ID goes in as text, so 42 is sent as "42" like every other property.
		trackBeaconEvent(type, Integer.toString(event.getEventID()), event.getMessageTitle(),
				event.getSystemID(), event.getSystemKey(), event.getUUID(),
				event.getMajorString(), event.getMinorString());
	}

	public static void trackBeaconEvent(GDConstants.AnalyticEventType type, String eventID,
			String messageTitle, String systemID, String systemKey, String uuid, String major,
			String minor)
	{
		// The enum supplies the Mixpanel name, so BEACON_RANGE_ENTERED is tracked as "Beacon Range
		// Entered".
		track(type.getEventName(), properties(
				"EventID", eventID,
				"MessageTitle", messageTitle,
				"SystemID", systemID,
				"SystemKey", systemKey,
				"UUID", uuid,
				"Major", major,
				"Minor", minor));
	}

	public static void trackViewedWebsiteEvent(String eventID, String systemID, String systemKey,
			String url)
	{
		track("Viewed Website", properties(
				"EventID", eventID,
				"SystemID", systemID,
				"SystemKey", systemKey,
				"URL", url));
	}

	public static void trackCalledEvent(String eventID, String systemID, String systemKey,
			String number)
	{
		track("Called", properties(
				"EventID", eventID,
				"SystemID", systemID,
				"SystemKey", systemKey,
				"Number", number));
	}

	/**
	 * Builds the properties from name/value pairs; a null value leaves its name out.
	 */
	private static JSONObject properties(String... namesAndValues)
	{
		JSONObject properties = new JSONObject();

		try
		{
			// Stepping by two while i + 1 is in range drops an unpaired trailing name: five
			// arguments give two pairs.
			for (int i = 0; i + 1 < namesAndValues.length; i += 2)
			{
				properties.put(namesAndValues[i], namesAndValues[i + 1]);
			}
		}
		catch (JSONException e)
		{
			// Pairs put before the failing one stay in the object that is returned.
			DebugLog.e("Could not build analytics properties: " + e.getLocalizedMessage());
		}

		return properties;
	}

	private static void track(String eventName, JSONObject properties)
	{
		if (mMixpanelInstance == null)
		{
			DebugLog.e("Analytics not set up; dropped event " + eventName);
			return;
		}

		mMixpanelInstance.track(eventName, properties);
	}
}
