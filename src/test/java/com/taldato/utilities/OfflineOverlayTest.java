/*
 * Checks the key card that GDCordovaActivity shows when launched offline: its status texts, the
 * property picker, its fade once the network returns, and the setConnectivity calls sent to the
 * page. Property details come from GDApplication.mBuildSettings. The chosen property's index is
 * kept in the GDPreference key keycard_property_index, which the end of the first test and the
 * second test both rely on.
 */
package com.taldato.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.taldato.AppHarness;
import com.taldato.nativeshell.GDApplication;
import com.taldato.nativeshell.GDCordovaActivity;
import com.taldato.okw.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class OfflineOverlayTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
	}

	/**
	 * Throws ClassCastException if the id is not a TextView.
	 */
	private static String text(GDCordovaActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static GDCordovaActivity launchOffline() throws InterruptedException {
		AppHarness.setOnline(false);
		final GDCordovaActivity activity = AppHarness.launch(new Intent()).get();
		// The card may appear after launch returns, so the test polls for connectionStatusView.
		AppHarness.waitFor("the key card", () -> activity.findViewById(R.id.connectionStatusView) != null);
		return activity;
	}

	@Test
	public void theKeyCardShowsOfflineSwitchesPropertyAndClosesOnceOnlineAgain() throws Exception {
		GDCordovaActivity activity = launchOffline();
		// Alpha is read from the status view's parent, the card; 1 means fully shown.
		View card = (View) activity.findViewById(R.id.connectionStatusView).getParent();
		assertEquals(1f, card.getAlpha(), 0f);
		assertEquals("You are offline", text(activity, R.id.connectionStatusTitle));
		// The button shows the property name followed by " ▼" (U+25BC); index 0 is shown by
		// default.
		assertEquals("OKW Leeds \u25BC", text(activity, R.id.propertySelectionBtn));
		assertEquals("+44 113 496 0101", text(activity, R.id.callText));
		assertEquals("1 Park Row\nLeeds, West Yorkshire, UK", text(activity, R.id.addressText));

		activity.findViewById(R.id.propertySelectionBtn).performClick();
		PopupMenu picker = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the picker's listener directly with item 1, and the name and phone then switch to
		// that property.
		shadowOf(picker).getOnMenuItemClickListener().onMenuItemClick(picker.getMenu().getItem(1));
		assertEquals("OKW York \u25BC", text(activity, R.id.propertySelectionBtn));
		assertEquals("+44 1904 496 0102", text(activity, R.id.callText));

		AppHarness.changeConnectivity(true);
		assertEquals("You are back online", text(activity, R.id.connectionStatusTitle));
		activity.findViewById(R.id.connectionStatusView).performClick();
		// Once online, a click fades the card to alpha 0 and leaves the status view unclickable.
		assertEquals(0f, card.getAlpha(), 0f);
		assertFalse(activity.findViewById(R.id.connectionStatusView).isClickable());
		activity.findViewById(R.id.connectionStatusView).performClick();
		// After both clicks the web view has reloaded exactly once.
		assertEquals(1, shadowOf(AppHarness.webView(activity)).getReloadInvocations());

		AppHarness.reset();
		// The choice outlives AppHarness.reset(): a fresh offline launch still shows property 1.
		assertEquals("OKW York \u25BC", text(launchOffline(), R.id.propertySelectionBtn));
	}

	@Test
	public void aPropertyWithNoAccentColoursOrASavedIndexPastTheListStillShowsACard() throws Exception {
		// Index 5 is past the property list, yet the first property is expected, so an
		// out-of-range index falls back to 0.
		AppHarness.context().getSharedPreferences("GDPreference", 0).edit().putInt("keycard_property_index", 5).commit();
		// Removes the first subsystem's Settings object; the card must still show.
		GDApplication.mBuildSettings.getJSONArray("Subsystems").getJSONObject(0).remove("Settings");
		assertEquals("OKW Leeds \u25BC", text(launchOffline(), R.id.propertySelectionBtn));
	}

	@Test
	public void connectivityChangesReachThePageAndAReconnectClearsTheCache() {
		GDCordovaActivity activity = AppHarness.launch(new Intent()).get();
		// online to online, as from Wi-Fi to mobile, before the card was ever shown: no card
		AppHarness.changeConnectivity(true);
		assertNull(activity.findViewById(R.id.connectionStatusView));
		AppHarness.changeConnectivity(false);
		// Going offline reaches the page as a setConnectivity(false) URL load.
		assertEquals("javascript:window.setConnectivity(false);", shadowOf(AppHarness.webView(activity)).getLastLoadedUrl());

		AppHarness.changeConnectivity(true);
		assertTrue(AppHarness.javascript().endsWith("javascript:window.setConnectivity(true);"));
		// Reconnecting sends setConnectivity(true) as the latest script and clears the web view
		// cache.
		assertTrue(shadowOf(AppHarness.webView(activity)).wasClearCacheCalled());
	}
}
