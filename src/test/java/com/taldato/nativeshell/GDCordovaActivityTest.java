/*
 * Drives GDCordovaActivity under Robolectric through AppHarness and checks what reaches its web
 * view, preferences, notifications and started activities. Launch intents carry their input as
 * extras, and the tappedOffer helper builds the extras that a tapped beacon offer carries. Results
 * are read from the RecordingWebView shadow's loaded list, from AppHarness.javascript() and from
 * Robolectric shadows of the notification manager, sensor manager, dialog and activity. setUp
 * calls AppHarness.reset() before each test.
 */
package com.taldato.nativeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.VideoView;

import com.taldato.AppHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class GDCordovaActivityTest {

	/**
	 * The page a plain launch loads; an internal offer appends "/#/" and its action to it (see the
	 * internal offer case).
	 */
	private static final String START_PAGE = "file:///android_asset/www/index.html";

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
	}

	@Test
	public void launchLoadsTheStartPageCountsTheRunAndPlaysTheIntroUntilTapped() {
		GDCordovaActivity activity = AppHarness.launch(new Intent()).get();

		// Index 0 is the first URL recorded in this test, so it shows what the launch itself
		// loaded.
		assertEquals(START_PAGE, AppHarness.RecordingWebView.loaded.get(0));
		// The first launch stores 1 and the second stores 2, so each launch adds one to run_count.
		assertEquals(1, activity.getSharedPreferences("GDPreference", 0).getInt("run_count", 0));

		VideoView video = AppHarness.findView(activity.getWindow().getDecorView(), VideoView.class);
		assertEquals("android.resource://com.taldato.okw/" + R.raw.intro_video, shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());
		// A single ACTION_DOWN at (10, 10) is enough: the next line expects the VideoView gone
		// from the view tree, not just paused.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertNull(AppHarness.findView(activity.getWindow().getDecorView(), VideoView.class));

		// The count is read through the first activity, since preferences with the same name are
		// shared by every context of the app.
		AppHarness.launch(new Intent());
		assertEquals(2, activity.getSharedPreferences("GDPreference", 0).getInt("run_count", 0));
	}

	/**
	 * Posts notification 7 first, so that assertNotificationCancelled can show the launch
	 * cancelled the one whose id matches the eventID extra "7".
	 */
	private Intent tappedOffer(String actionType, String action) {
		NotificationManager notifications = (NotificationManager) AppHarness.context().getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(7, new Notification());
		return new Intent().putExtra("actionType", actionType).putExtra("action", action)
				.putExtra("eventID", "7").putExtra("messageTitle", "Spa offer").putExtra("systemID", "101")
				.putExtra("systemKey", "okw-demo").putExtra("uuid", "b9407f30-f5f8-466e-aff9-25556b57fe6d")
				.putExtra("majorValue", "3").putExtra("minorValue", "0");
	}

	/**
	 * An empty list means the launch cancelled notification 7.
	 */
	private void assertNotificationCancelled() {
		NotificationManager notifications = (NotificationManager) AppHarness.context().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void aTappedOfferIsTrackedCarriedOutForItsActionTypeAndCleared() throws Exception {
		// Internal action "12" becomes the route "/#/12" on the start page, plus a
		// redirectToSystem call with systemID "101" and the action.
		GDCordovaActivity activity = AppHarness.launch(tappedOffer("internal", "12")).get();
		assertEquals(START_PAGE + "/#/12", AppHarness.RecordingWebView.loaded.get(0));
		assertTrue(AppHarness.javascript().contains("javascript:window.GD.router.redirectToSystem(\"101\", \"12\");"));
		assertNotificationCancelled();
		// The tracking event is waited for rather than asserted at once.
		AppHarness.waitForMixpanelEvent("\"event\":\"Beacon Offer Redeemed\"");

		// Cleared so that index 0 below holds the external launch's first load, not the internal
		// route.
		AppHarness.RecordingWebView.loaded.clear();
		AppHarness.launch(tappedOffer("external", "https://okw.example/spa"));
		assertEquals(START_PAGE, AppHarness.RecordingWebView.loaded.get(0));
		// The slashes appear as \/, so the action reaches window.open quoted as a JSON string.
		assertTrue(AppHarness.javascript().contains("javascript:window.open(\"https:\\/\\/okw.example\\/spa\", '_blank'"));
		assertNotificationCancelled();
		AppHarness.waitForMixpanelEvent("\"event\":\"Viewed Website\"");

		activity = AppHarness.launch(tappedOffer("call", "+441134960101")).get();
		// A call offer starts an activity whose data is a tel: URI of the action.
		assertEquals("tel:+441134960101", shadowOf(activity).getNextStartedActivity().getDataString());
		assertNotificationCancelled();
		AppHarness.waitForMixpanelEvent("\"event\":\"Called\"");
	}

	@Test
	public void aShakeOpensTheDebugMenuWhoseClearWebDataClearsCacheAndStorage() {
		SensorManager sensors = (SensorManager) AppHarness.context().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		// The accelerometer is added before launch, so it exists when the activity asks for it.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(accelerometer);
		GDCordovaActivity activity = AppHarness.launch(new Intent()).get();

		long now = SystemClock.elapsedRealtimeNanos();
		// Twenty readings of 30 on the x axis, 20 ms (20000000 ns) apart, span 19 × 20 = 380 ms;
		// together they must count as a shake.
		for (int i = 0; i < 20; i++) {
			shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 0, 0})
					.setTimestamp(now + i * 20000000L).build());
		}
		// Lets posted main-thread work run before the dialog is looked for.
		AppHarness.idle();
		assertNotNull(AppHarness.dialog());
		assertTrue(AppHarness.dialog().isShowing());

		ListView items = AppHarness.dialog().getListView();
		assertEquals("Clear web data", items.getItemAtPosition(0));
		// Clicking item 0 must both clear the cache and load localStorage.clear() as the last URL.
		shadowOf(items).performItemClick(0);
		assertTrue(shadowOf(AppHarness.webView(activity)).wasClearCacheCalled());
		assertEquals("javascript:localStorage.clear();", shadowOf(AppHarness.webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void theReloadBroadcastReloadsTheWebView() {
		// The full pause, stop, restart and resume cycle checks that the reload broadcast still
		// arrives once the activity is back in the foreground.
		GDCordovaActivity activity = AppHarness.launch(new Intent()).pause().stop().restart().resume().get();
		LocalBroadcastManager.getInstance(AppHarness.context()).sendBroadcast(new Intent("com.taldato.cordova.RELOAD_WEBVIEW"));
		AppHarness.idle();
		// Exactly one reload, and the activity is not finishing.
		assertEquals(1, shadowOf(AppHarness.webView(activity)).getReloadInvocations());
		assertFalse(activity.isFinishing());
	}
}
