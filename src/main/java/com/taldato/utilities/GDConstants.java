package com.taldato.utilities;

/**
 * App-wide constants.
 */
public class GDConstants
{

	/**
	 * Analytics events about beacons, each carrying the Mixpanel event name it is tracked under.
	 */
	public enum AnalyticEventType
	{
		/**
		 * Each string is the event name Mixpanel receives. Changing one tracks later events under
		 * a different name.
		 */
		BEACON_RANGE_ENTERED("Beacon Range Entered"),
		BEACON_RANGE_EXITED("Beacon Range Exited"),
		BEACON_NOTIFICATION_SHOWN_DIALOG("Beacon Notification Shown Dialog"),
		BEACON_NOTIFICATION_SHOWN_TRAY("Beacon Notification Shown Tray"),
		BEACON_OFFER_REDEEMED("Beacon Offer Redeemed");

		private final String mEventName;

		AnalyticEventType(String eventName)
		{
			mEventName = eventName;
		}

		public String getEventName()
		{
			return mEventName;
		}
	}

	/**
	 * Whether a tap on the intro video skips it.
	 */
	public static final boolean VIDEO_TAP_TO_SKIP = true;
}
