/*
 * Checks the beacon offers end to end: AppHarness serves a JSON list of events, a launched
 * GDCordovaActivity starts an LE scan, and advertise() feeds raw iBeacon frames to the shadow
 * Bluetooth adapter's scan callbacks. Sightings go through the BeaconManager stub, whose period
 * loop runs when the main looper is idled, and results are read as offer dialogs, tray
 * notifications, web view JavaScript and Mixpanel events. An event whose trigger window has not
 * begun is expected to stay silent.
 */
package com.taldato.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.taldato.AppHarness;
import com.taldato.nativeshell.GDCordovaActivity;

import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class GDiBeaconControllerTest {

	/**
	 * Served to each launch; the failed-download test first leaves it unserved.
	 */
	private static final String EVENTS_URL = "https://settings.example/beacons/events.okw-demo.json";
	/**
	 * Kept lower case while event() upper-cases it and the stub parser yields lower case, so UUIDs
	 * must match regardless of case.
	 */
	private static final String UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

	private ShadowBluetoothAdapter bluetooth;

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
		// Its list of LE scan callbacks shows whether a scan is running.
		bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
	}

	/** An event for beacon UUID/3/minor whose daily window runs from now+from to now+to minutes. */
	private static String event(int id, int minor, int from, int to) {
		// Times are written as HH:mm by cutting LocalTime.toString() to five characters: at
		// 14:30:12.345 with from = -60 this gives "13:30". The action is 10 + id, so event 7
		// carries "17" and event 9 carries "19".
		LocalTime now = LocalTime.now();
		return "{\"eventID\":" + id + ",\"uuid\":\"" + UUID.toUpperCase() + "\",\"majorValue\":3,\"minorValue\":" + minor
				+ ",\"systemID\":\"101\",\"systemKey\":\"okw-demo\",\"messageTitle\":\"Offer " + id
				+ "\",\"messageBody\":\"Body " + id + "\",\"messageEngage\":\"Show me\",\"messageDismiss\":\"No thanks\""
				+ ",\"action\":\"" + (10 + id) + "\",\"actionType\":\"internal\",\"triggerStartTime\":\""
				+ now.plusMinutes(from).toString().substring(0, 5) + "\",\"triggerEndTime\":\""
				+ now.plusMinutes(to).toString().substring(0, 5) + "\"}";
	}

	/** Advertises one iBeacon frame of UUID/major/minor for each minor, then lets a scan period pass. */
	private void advertise(int major, int... minors) {
		for (int minor : minors) {
			// Traced through the stub's parseIBeacon: the AD at index 0 has length 2, so the next
			// starts at 3 with length 26; 3 + 26 = 29 is below 30, so it passes the bounds check.
			// Its type is at 4, the company and 0x02 0x15 bytes are at 5 to 8, and the UUID starts
			// at 9.
			byte[] frame = new byte[30];
			byte[] head = {2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15};
			System.arraycopy(head, 0, frame, 0, head.length);
			String hex = UUID.replace("-", "");
			for (int i = 0; i < 16; i++) {
				frame[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			// Only the low bytes of major (byte 26) and minor (byte 28) are set, with bytes 25 and
			// 27 left 0, so values up to 255 come out unchanged.
			frame[26] = (byte) major;
			frame[28] = (byte) minor;
			frame[29] = (byte) -59;
			for (BluetoothAdapter.LeScanCallback callback : bluetooth.getLeScanCallbacks()) {
				// Each minor gets its own MAC address, because the stub keeps one sighting per MAC
				// in each period.
				callback.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:0" + minor), -60, frame);
			}
		}
		// One second reaches the stub's default 1000 ms period end, so the sightings are reported
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	@Test
	public void aBeaconShowsTheOpenOfferOnceAsADialogThenInTheTrayAndTracksEntryAndExit() throws Exception {
		// Events 7 (minor 1) and 9 (minor 4) are open now; event 8 (minor 2) opens in an hour.
		AppHarness.serve(EVENTS_URL, "[" + event(7, 1, -60, 60) + "," + event(8, 2, 60, 120) + ","
				+ event(9, 4, -60, 60) + "]");
		ActivityController<GDCordovaActivity> controller = AppHarness.launch(new Intent());
		// The scan starts only after the events list has arrived.
		AppHarness.waitFor("the beacon scan", () -> !bluetooth.getLeScanCallbacks().isEmpty());

		advertise(3, 1);
		AppHarness.waitForMixpanelEvent("Beacon Range Entered");
		AlertDialog offer = AppHarness.dialog();
		assertTrue(offer.isShowing());
		assertEquals("Offer 7", shadowOf(offer).getTitle());
		assertEquals("Body 7", shadowOf(offer).getMessage());
		AppHarness.waitForMixpanelEvent("Beacon Notification Shown Dialog");
		// The positive button carries out event 7's internal action, routing to system "101" with
		// action "17".
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertTrue(AppHarness.javascript().contains("window.GD.router.redirectToSystem(\"101\", \"17\");"));

		// Minor 2 is outside its window and minor 1's offer was already shown, so neither adds a
		// dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		advertise(3, 2);
		advertise(3, 1);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// Once paused, event 9 goes to the tray under notification id 9, and its tap intent holds
		// the same extras that GDCordovaActivityTest launches with.
		controller.pause();
		advertise(3, 4);
		NotificationManager tray = (NotificationManager) AppHarness.context().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(tray).getNotification(9);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("internal", tap.getStringExtra("actionType"));
		assertEquals("19", tap.getStringExtra("action"));
		assertEquals("9", tap.getStringExtra("eventID"));
		assertEquals("4", tap.getStringExtra("minorValue"));
		AppHarness.waitForMixpanelEvent("Beacon Notification Shown Tray");

		// No minors means no frames, so the period ends with no sighting and the region is
		// reported exited.
		advertise(3);
		AppHarness.waitForMixpanelEvent("Beacon Range Exited");
	}

	@Test
	public void eachUuidAndMajorIsMonitoredAsARegionOfItsOwn() throws Exception {
		// Event 8 moves to major 5; both offers appear, so each UUID and major pair is watched
		// separately.
		AppHarness.serve(EVENTS_URL, "[" + event(7, 1, -60, 60) + ","
				+ event(8, 2, -60, 60).replace("\"majorValue\":3", "\"majorValue\":5") + "]");
		AppHarness.launch(new Intent());
		AppHarness.waitFor("the beacon scan", () -> !bluetooth.getLeScanCallbacks().isEmpty());
		advertise(3, 1);
		assertEquals("Offer 7", shadowOf(AppHarness.dialog()).getTitle());
		advertise(5, 2);
		assertEquals("Offer 8", shadowOf(AppHarness.dialog()).getTitle());
	}

	@Test
	public void aFailedDownloadLeavesNoRegionsAndTheListIsFetchedWhenTheNetworkReturns() throws Exception {
		AppHarness.launch(new Intent());
		// The sleep and idle give the failed download time to settle; no scan callback means no
		// scan was started.
		Thread.sleep(300);
		AppHarness.idle();
		assertTrue(bluetooth.getLeScanCallbacks().isEmpty());

		AppHarness.serve(EVENTS_URL, "[" + event(7, 1, -60, 60) + "]");
		// With the list now served, going online must fetch it and start the scan.
		AppHarness.changeConnectivity(true);
		AppHarness.waitFor("the beacon scan", () -> !bluetooth.getLeScanCallbacks().isEmpty());
	}
}
