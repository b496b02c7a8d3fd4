/*
 * Drives the bridge between the page and native code through the web view of a launched
 * GDCordovaActivity. Requests go to the web view client's shouldInterceptRequest as the page would
 * make them, and the tests read the response bodies, the javascript: URLs the RecordingWebView
 * shadow collected, the latest alert dialog, Mixpanel's queued events and the shared preferences.
 * setUp resets the app's statics before launching, so each test starts with fresh bridges and an
 * empty record. Covered are the metrics endpoints, app open and close tracking, the start-up
 * request, the rate prompt, sharing, dialog and offline requests, and a push arriving while the
 * app shows.
 */
package com.taldato.nativejsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.taldato.AppHarness;
import com.taldato.nativeshell.GDCordovaActivity;
import com.taldato.okw.R;
import com.urbanairship.push.PushManager;

import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowResolveInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class GDNativeJsBridgeTest {

	/**
	 * File URLs the page requests: INIT is the start-up request and METRICS the prefix of the
	 * track and identify calls.
	 */
	private static final String INIT = "file:///cordova/init";
	private static final String METRICS = "file:///cordova/metrics/";

	private ActivityController<GDCordovaActivity> controller;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
		launch();
	}

	/**
	 * Also called mid-test to start the activity again; controller and webView then point at the
	 * newest activity.
	 */
	private void launch() {
		controller = AppHarness.launch(new Intent());
		webView = AppHarness.webView(controller.get());
	}

	private WebResourceResponse request(String url) {
		return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
	}

	/**
	 * The \A delimiter with findWithinHorizon over (?s).* reads the whole stream, newlines
	 * included; an empty body yields "" as the dialog test expects.
	 */
	private static String body(WebResourceResponse response) {
		return new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").findWithinHorizon("(?s).*", 0);
	}

	private static SharedPreferences prefs() {
		return AppHarness.context().getSharedPreferences("GDPreference", Context.MODE_PRIVATE);
	}

	/**
	 * Waits until the event is queued, then returns the properties of the first matching one in
	 * queue order.
	 */
	private static JSONObject mixpanelEvent(String name) throws Exception {
		AppHarness.waitForMixpanelEvent("\"event\":\"" + name + "\"");
		for (String event : AppHarness.mixpanelEvents()) {
			if (event.contains("\"event\":\"" + name + "\"")) {
				return new JSONObject(event).getJSONObject("properties");
			}
		}
		return null;
	}

	private static void assertAlert(String title, String message) {
		assertTrue(AppHarness.dialog().isShowing());
		assertEquals(title, shadowOf(AppHarness.dialog()).getTitle().toString());
		assertEquals(message, shadowOf(AppHarness.dialog()).getMessage().toString());
	}

	private static void click(int button) {
		AppHarness.dialog().getButton(button).performClick();
		AppHarness.idle();
	}

	@Test
	public void theMetricsEndpointTracksActionsButNotAppOpenedAndIdentifiesSuperProperties() throws Exception {
		// App Opened is answered "true" like any other action, though the checks below show it is
		// not queued.
		assertEquals("true", body(request(METRICS + "track?action=App%20Opened&properties%5BRoom%5D=99")));
		assertEquals("true", body(request(METRICS + "track?action=Tapped&properties%5BRoom%5D=12")));
		JSONObject tapped = mixpanelEvent("Tapped");
		assertEquals("12", tapped.getString("Room"));
		// Connection and TimeStamp come from the app, not the request; the timestamp has no zone
		// or milliseconds.
		assertEquals("true", tapped.getString("Connection"));
		assertTrue(tapped.getString("TimeStamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
		// The action name becomes the event name rather than a property.
		assertFalse(tapped.has("action"));
		// Mixpanel queues in order, so the App Opened request would be in by now.
		assertFalse(AppHarness.mixpanelEvents().stream().anyMatch(e -> e.contains("\"Room\":\"99\"")));

		assertEquals("true", body(request(METRICS + "identify?properties%5BTier%5D=gold")));
		MixpanelAPI mixpanel = MixpanelAPI.getInstance(AppHarness.context(), AppHarness.context().getString(R.string.MIXPANEL_TOKEN));
		// Identify's properties end up as super properties on the Mixpanel instance for the app's
		// token.
		assertEquals("gold", mixpanel.getSuperProperties().getString("Tier"));
	}

	@Test
	public void appOpenedAndClosedAreTrackedOnResumeAndPause() throws Exception {
		// setUp's launch already resumed the activity, so App Opened is queued; pausing then
		// queues App Closed.
		mixpanelEvent("App Opened");
		controller.pause();
		mixpanelEvent("App Closed");
		assertTrue(AppHarness.mixpanelEvents().stream().anyMatch(e -> e.contains("\"event\":\"App Opened\"")));
	}

	@Test
	public void theStartUpRequestAnswersTheLastMessageAndSendsTheDeviceState() {
		// The start-up response body is the stored message_id.
		prefs().edit().putString("message_id", "17").commit();
		assertEquals("17", body(request(INIT)));

		// The expected flag is read from the same package manager, so the check holds whatever the
		// host reports.
		boolean telephony = AppHarness.context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		String js = AppHarness.javascript();
		assertTrue(js, js.contains("javascript:window.setTelephony(" + telephony + ");"));
		assertTrue(js, js.contains("javascript:window.setDevicePlatform(\"android\");"));
		assertTrue(js, js.contains("javascript:window.setDeviceToken(\"" + PushManager.shared().getAPID() + "\");"));
		assertTrue(js, js.contains("javascript:window.setConnectivity(true);"));
	}

	/** The start-up request shows a new rate prompt, or none when previous is still the latest. */
	private AlertDialog startUpPrompt(AlertDialog previous) {
		// getLatestAlertDialog keeps returning the last dialog, so comparing identity with
		// previous tells a new prompt from the old one.
		request(INIT);
		return AppHarness.dialog() == previous ? null : AppHarness.dialog();
	}

	@Test
	public void theRatePromptComesAtTheFifthRunAndItsButtonsRateDeferOrEndIt() {
		// Starting from run_count 3, this launch shows no prompt and the next one does, making it
		// the fifth run.
		prefs().edit().putInt("run_count", 3).commit();
		launch();
		assertNull(startUpPrompt(null));

		launch();
		AlertDialog prompt = startUpPrompt(null);
		assertAlert("Enjoying the app?", "Would you take a moment to rate it?");
		// The neutral button defers, setting rate_multiplier to 2.
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(2, prefs().getInt("rate_multiplier", 0));

		// Raising run_count to 10 brings the prompt back on the next start-up request without a
		// new launch.
		prefs().edit().putInt("run_count", 10).commit();
		assertNotNull(prompt = startUpPrompt(prompt));
		// The positive button opens the market page for the app's package, and the next start-up
		// request shows no prompt.
		click(AlertDialog.BUTTON_POSITIVE);
		Intent rate = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.taldato.okw", rate.getDataString());
		assertNull(startUpPrompt(prompt));

		prefs().edit().putInt("rate_multiplier", 2).commit();
		assertNotNull(prompt = startUpPrompt(prompt));
		// The negative button ends the prompt: even with rate_multiplier restored, the next
		// start-up request shows none.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertNull(startUpPrompt(prompt));
	}

	@Test
	public void theShareDialogSendsToThePickedAppAndReportsItsLabel() throws Exception {
		// Registers one app that accepts plain-text sends, so the share dialog lists it at
		// position 0.
		shadowOf(AppHarness.context().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"),
				ShadowResolveInfo.newResolveInfo("Chat", "com.example.chat", "com.example.chat.Share"));
		((ShareInterface) shadowOf(webView).getJavascriptInterface("shareInterface")).shareDialog("Spa", "Half price today");
		AppHarness.idle();

		// Picking that item sends to its component with subject and text, and tells the page the
		// picked app's label.
		shadowOf(AppHarness.dialog().getListView()).performItemClick(0);
		Intent sent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(new ComponentName("com.example.chat", "com.example.chat.Share"), sent.getComponent());
		assertEquals("Spa", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Half price today", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(AppHarness.javascript().contains("javascript:window.triggerShareMetricEvent(\"Chat\");"));
	}

	@Test
	public void aDialogRequestShowsItsMessageAndARequestWhileOfflineShowsTheOfflineAlert() throws Exception {
		// A dialog URL is answered with an empty body and shows its message under the title OKW.
		assertEquals("", body(request("https://okw.example/dialog/?message=Hello")));
		assertAlert("OKW", "Hello");

		// No broadcast is sent here, so the offline state is only seen when the request is made.
		AppHarness.setOnline(false);
		assertNull(request("https://okw.example/api/requests"));
		assertAlert(AppHarness.context().getString(R.string.request_offline_title),
				AppHarness.context().getString(R.string.request_offline_message));
	}

	@Test
	public void aPushWhileTheAppShowsIsPostedToldToThePageAndOpenedFromItsDialog() throws Exception {
		request(INIT);
		// back from the background: the bridge is joined again and must not hear the push twice
		controller.pause().stop().restart().resume();
		// A push broadcast addressed to the app's package, carrying the alert text, message id,
		// type and title.
		AppHarness.context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory("com.taldato.okw").setPackage("com.taldato.okw").putExtra("alert", "Your room is ready")
				.putExtra("message_id", "42").putExtra("message_type", "inbox").putExtra("message_title", "Room"));
		AppHarness.idle();

		NotificationManager notifications = (NotificationManager) AppHarness.context().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Your room is ready", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, AppHarness.RecordingWebView.loaded.stream()
				.filter("javascript:window.nativeInboxMessage(\"42\");"::equals).count());
		assertAlert("New message", "You have a new message. Would you like to read it now?");
		// Accepting the dialog sends goToMessage with the id as a bare number, not a quoted
		// string.
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppHarness.javascript().contains("javascript:window.goToMessage(42);"));
	}
}
