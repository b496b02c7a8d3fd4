/*
 * Checks both directions of the page event bridge on a launched GDCordovaActivity: an event the
 * page sends through the bridge JavaScript interface reaches an EventBus subscriber with its data
 * parsed into a JSONObject, and NativeJSBridge.sendEvent becomes a javascript: URL that broadcasts
 * on the page's root scope. A second test checks that the web view client takes over a mailto link
 * and starts it as an activity with its percent escapes decoded.
 */
package com.taldato.nativejsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.taldato.AppHarness;
import com.taldato.eventbus.EventAction;
import com.taldato.eventbus.EventBus;
import com.taldato.nativeshell.GDCordovaActivity;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class NativeJSBridgeTest {

	private GDCordovaActivity activity;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
		activity = AppHarness.launch(new Intent()).get();
		webView = AppHarness.webView(activity);
	}

	@Test
	public void pageEventsReachSubscribersAndNativeEventsAreBroadcastToThePage() throws Exception {
		final AtomicReference<Object> received = new AtomicReference<Object>();
		EventBus.getDefault().on("offers:viewed", new EventAction() {
			public void execute(Object eventObject) {
				received.set(eventObject);
			}
		}, this);

		Object bridge = shadowOf(webView).getJavascriptInterface("bridge");
		// The interface is reached by reflection, and setAccessible lets the call go through even
		// when its class is not public.
		Method sendEvent = bridge.getClass().getMethod("sendEvent", String.class, String.class);
		sendEvent.setAccessible(true);
		sendEvent.invoke(bridge, "offers:viewed", "{\"offer\":12}");
		AppHarness.waitFor("the page's event", () -> received.get() != null);
		assertEquals(12, ((JSONObject) received.get()).getInt("offer"));

		// The event name is inserted as given, quotes included, while the data goes in as a quoted
		// JSON string with its inner quotes escaped.
		NativeJSBridge.getInstance().sendEvent("'beacon'", new JSONObject("{\"major\":3}"));
		assertEquals("javascript:(function() {window.$rootscope.$broadcast('beacon', \"{\\\"major\\\":3}\")})();",
				shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void aMailtoLinkIsDecodedBeforeItIsHandedOn() {
		// True means the web view does not load the link itself; the started intent carries it
		// instead.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"mailto:stay%40okw.example?subject=Room%20212"));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("mailto:stay@okw.example?subject=Room 212", sent.getDataString());
	}
}
