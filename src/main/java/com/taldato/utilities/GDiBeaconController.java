/*
 * Watches for nearby iBeacons and reacts to a downloaded list of beacon events. The constructor
 * subscribes to bus events and starts a background thread that downloads the list. A successful
 * parse posts "beacons.events.updated", whose handler rebuilds the BeaconManager with one Region
 * per uuid/major pair, sets up monitoring and ranging listeners, then connects and monitors
 * through start(). Entering a region records analytics and starts ranging it, and exiting records
 * analytics and stops ranging. Ranging results fire the first matching event that is not yet
 * triggered and whose time window is open, as a dialog in the foreground or a tray notification
 * otherwise.
 */
package com.taldato.utilities;

import android.content.Context;
import android.os.RemoteException;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.taldato.data.GDiBeaconEvent;
import com.taldato.data.GDiBeaconEventList;
import com.taldato.eventbus.EventAction;
import com.taldato.eventbus.EventBus;
import com.taldato.nativeshell.GDApplication;
import com.taldato.nativeshell.GDCordovaActivity;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDiBeaconController {

	/** Class Attributes **/
	private BeaconManager beaconManager;


	private Context mAppContext;
	private Context mActivityContext;
	/**
	 * Static, so every instance shares one region array, which the latest setupBeaconEvents call
	 * replaces.
	 */
	private static Region[] 	    mRegions;
	/**
	 * Stays null until a download parses; setupBeaconEvents and every listener callback read it.
	 */
	private GDiBeaconEventList miBeaconEventList;

	

	public GDiBeaconController (Context appContext, Context activityContext) {
		this.mAppContext = appContext;
		this.mActivityContext = activityContext;
        this.beaconManager = null;
		this.mRegions      = null;
		this.miBeaconEventList = null;

		// Create handlers for "Beacon.Events.Updated"
		EventBus.getDefault().on("beacons.events.updated", new EventAction() {
			public void execute(Object eventObject) {
				GDiBeaconController.this.setupBeaconEvents();
			}
		},this,true);

		// Delivered off the UI thread, since the reload downloads the list.
		EventBus.getDefault().on("network.connection.changed", new EventAction() {
			public void execute(Object eventObject) {
				// The value must be a Boolean, since unboxing null throws. It reloads only on a
				// true value while no list has been loaded yet, so an existing list is not fetched
				// again.
				if ((Boolean)eventObject == true && GDiBeaconController.this.miBeaconEventList == null) {
					// Load iBeacon events from network
					getNetworkBeaconEvents();
				}
			}
		},this,false);

		// Schedule function calls on separate thread.
		Thread backgroundThread = new Thread(new Runnable() {
			public void run() {
				GDiBeaconController.this.getNetworkBeaconEvents();
			}
		});
		// The constructor returns before the list arrives; setup happens later, when the download
		// posts its bus event.
		backgroundThread.start();

	}


	public void setupBeaconEvents () {

		// A list loaded again replaces the manager, so the old one stops first.
		stop();
		this.beaconManager = new BeaconManager(this.mAppContext);
		// Background scans last 1000 ms with no wait between them.
		this.beaconManager.setBackgroundScanPeriod(1000, 0);

		// Build an array of Regions our app will monitor.
		HashMap<String,String>[] uniqueIdentifiers = this.miBeaconEventList.getMajorLevelUniqueiBeaconEventIdentifiers();
		// One Region per unique uuid/major pair, each under its own id, since starting to monitor
		// a region replaces the one monitored under the same id.
		this.mRegions = new Region[uniqueIdentifiers.length];

		for (int i = 0; i < uniqueIdentifiers.length; i++) {
			HashMap<String, String> iBeaconEvent = uniqueIdentifiers[i];
			String uuid = iBeaconEvent.get("uuid");
			// Throws NumberFormatException if "majorValue" is missing or not numeric.
			int majorValue = Integer.parseInt(iBeaconEvent.get("majorValue"));
			// A major of 0 means any major. For example, uuid U with major 5 matches only major 5,
			// while major 0 gives a Region with a null major that matches every major of U. Minor
			// is always null, so any minor matches.
			if (majorValue != 0) {
				this.mRegions[i] = new Region("regionId" + i, uuid, majorValue, null);
			} else {
				this.mRegions[i] = new Region("regionId" + i, uuid, null, null);
			}
		}


		this.beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
			@Override
			public void onEnteredRegion(Region region, List<Beacon> beacons) {
				try {
					// Only the first reported beacon is looked up, and analytics gets only the
					// first matching event.
					GDiBeaconEvent[] currentTriggeredEvents = GDiBeaconController.this.miBeaconEventList.getiBeaconEvents(beacons.get(0).getProximityUUID(), beacons.get(0).getMajor(), beacons.get(0).getMinor());
					if (currentTriggeredEvents.length > 0) {
						GDAnalytics.trackBeaconEvent(GDConstants.AnalyticEventType.BEACON_RANGE_ENTERED, currentTriggeredEvents[0]);
					}
					// Ranging runs only while inside a region, which drives onBeaconsDiscovered.
					beaconManager.startRanging(region);
				} catch (RemoteException e) {
					DebugLog.e("Cannot start ranging for iBeacons");
					DebugLog.e("Error: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}

			@Override
			public void onExitedRegion(Region region) {
				try {
					String UUID 	= region.getProximityUUID();
					int major		= 0;
					int minor		= 0;

					// A null major or minor in the region is a wildcard and is looked up as 0. A
					// region built from major 0 is therefore looked up with major 0 and minor 0.
					if (region.getMajor() != null)
						major = region.getMajor();
					if (region.getMinor() != null)
						minor = region.getMinor();

					GDiBeaconEvent[] currentTriggeredEvents = GDiBeaconController.this.miBeaconEventList.getiBeaconEvents(UUID,major,minor);
					if (currentTriggeredEvents.length > 0) {
						GDAnalytics.trackBeaconEvent(GDConstants.AnalyticEventType.BEACON_RANGE_EXITED, currentTriggeredEvents[0]);
					}

					// Stopping ranging ends discovery callbacks for a region that has been left.
					beaconManager.stopRanging(region);
				} catch (RemoteException e) {
					DebugLog.e("Cannot stop ranging for iBeacons");
					DebugLog.e("Error: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}


		});

		this.beaconManager.setRangingListener(new BeaconManager.RangingListener() {
			@Override
			public void onBeaconsDiscovered(Region region, List<Beacon> beacons) {

				if (!beacons.isEmpty()) {

					// Each callback considers only the first beacon and its first matching event.
					GDiBeaconEvent[] currentTriggeredEvents = GDiBeaconController.this.miBeaconEventList.getiBeaconEvents(beacons.get(0).getProximityUUID(), beacons.get(0).getMajor(), beacons.get(0).getMinor());
					if (currentTriggeredEvents.length > 0) {
						// 1) Make sure iBeacon hasn't already been triggered
						if (!currentTriggeredEvents[0].isTriggered()) {
							// 2) Make sure iBeacon Time Window is Open
							if (currentTriggeredEvents[0].isTimeWindowOpen()) {
								GDiBeaconEvent triggeredEvent = currentTriggeredEvents[0];
								// Marked before it is shown, so later ranging callbacks for the
								// same beacon skip it.
								triggeredEvent.setEventTriggered();

								// The dialog needs the activity context, while the tray
								// notification uses the application context.
								if (GDCordovaActivity.mIsInForeground) {
									GDDialogHelper.getInstance().displayiBeaconEventDialog(triggeredEvent, GDiBeaconController.this.mActivityContext);
									GDAnalytics.trackBeaconEvent(GDConstants.AnalyticEventType.BEACON_NOTIFICATION_SHOWN_DIALOG, triggeredEvent);
								} else {
									GDNotificationBuilder.showLocalNotification(triggeredEvent, GDiBeaconController.this.mAppContext);
									GDAnalytics.trackBeaconEvent(GDConstants.AnalyticEventType.BEACON_NOTIFICATION_SHOWN_TRAY, triggeredEvent);
								}
							}
						}
					}
				}
			}
		});

		start();

	}

	public void start () {

		if(this.beaconManager != null) {

			// connect is asynchronous, so monitoring starts only once the service-ready callback
			// runs.
			this.beaconManager.connect(new BeaconManager.ServiceReadyCallback() {

				@Override
				public void onServiceReady() {
					try {
						for (Region region : GDiBeaconController.this.mRegions) {
							GDiBeaconController.this.beaconManager.startMonitoring(region);
						}
					} catch (RemoteException e) {
						DebugLog.e("Cannot start Monitoring for iBeacons");
						DebugLog.e("Error: " + e.getLocalizedMessage());
						e.printStackTrace();
					}
				}
			});
		}

	}

	/**
	 * Does nothing until setupBeaconEvents has created a manager.
	 */
	public void stop () {

		if(this.beaconManager != null) {
			try {

				for(Region region : mRegions) {
					this.beaconManager.stopRanging(region);
					this.beaconManager.stopMonitoring(region);
				}

			} catch (RemoteException e) {
				DebugLog.e("Cannot stop Ranging/Monitoring for iBeacons");
				DebugLog.e("Error: " + e.getLocalizedMessage());
				e.printStackTrace();
			}

			// Disconnects only after the per-region stops, whether they succeeded or threw.
			this.beaconManager.disconnect();
		}

	}


	/**
	 * Downloads the iBeacon event list for this build's system key.
	 */
	private void getNetworkBeaconEvents() {

		JSONObject buildSettings = GDApplication.mBuildSettings;
		// Used as the key when the build settings have no "Key" entry.
		String systemKey = "sb-dev";

		try {
			systemKey = buildSettings.getString("Key");
		} catch (JSONException e) {
			DebugLog.e("JSON Error getting system key property");
			DebugLog.e("Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		// The key becomes part of the file name, so key "abc" requests events.abc.json. A null
		// result leaves any earlier list in place.
		String jsonString =  GDUtilities.downloadFile("https://settings.example/beacons/events."+systemKey+".json");
		if (jsonString != null) {
			JSONArray eventJSONArray = null;
			try {
				eventJSONArray = new JSONArray(jsonString);
			} catch (JSONException e) {
				DebugLog.e("JSON Error parsing iBeacon Event File");
				DebugLog.e("Error: " + e.getLocalizedMessage());
			}
			if (eventJSONArray != null) {
				// Replaces the shared list before the post, so the setupBeaconEvents run that the
				// post triggers builds regions from the new list. A parse failure leaves the old
				// list and posts nothing.
				this.miBeaconEventList = new GDiBeaconEventList(eventJSONArray);

				// Post an event stating that we've updated iBeacon Events
				EventBus.getDefault().post("beacons.events.updated",null);
			}
		}
	}

}
