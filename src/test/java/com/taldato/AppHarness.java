package com.taldato;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.taldato.nativeshell.GDCordovaActivity;
import com.taldato.utilities.GDUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test host helpers: launches the app's activity, switches connectivity, serves downloads and
 * reads what the app sent to the web view and to Mixpanel.
 */
public final class AppHarness {

	/**
	 * Records are shared across tests through this static list, which reset() clears.
	 * Copy-on-write lets a test read or join the list while the main looper is still adding loads.
	 */
	private AppHarness() {
	}

	/** Records every URL that a web view loads, the javascript: ones included. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		public static final List<String> loaded = new CopyOnWriteArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// The URL is recorded before the shadow handles it, so the list keeps every call in
			// order, repeats included.
			loaded.add(url);
			super.loadUrl(url);
		}
	}

	/** The app keeps its buses and bridges in statics, which outlive a test. */
	public static void reset() throws Exception {
		// The fields are private and located by name, so a renamed field or class makes every test
		// fail in its setup.
		clearStatic("com.taldato.eventbus.EventBus", "mDefaultBus");
		clearStatic("com.taldato.nativejsbridge.GDNativeJsBridge", "mInstance");
		clearStatic("com.taldato.nativejsbridge.NativeJSBridge", "mInstance");
		clearStatic("android.support.v4.content.LocalBroadcastManager", "mInstance");
		RecordingWebView.loaded.clear();
		GDUtilities.setJavascriptReadyFlag(false);
		// Only the bodies from serve() are dropped. The stream handler stays installed, because
		// the JVM accepts a URL handler factory only once.
		System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("served:"))
				.forEach(System::clearProperty);
		// Each test starts online. setOnline() sends no broadcast, so nothing in the app hears
		// this.
		setOnline(true);
	}

	private static void clearStatic(String className, String field) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		// The target is null because the field is static.
		f.set(null, null);
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are the detailed state, network type, subtype 0, "available" true, and
		// then the coarse state.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Changes connectivity and sends the system's broadcast for it. */
	public static void changeConnectivity(boolean online) {
		setOnline(online);
		// Receivers learn of the change only from this broadcast, which is delivered on the main
		// looper, hence the idle().
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	public static ActivityController<GDCordovaActivity> launch(Intent intent) {
		ActivityController<GDCordovaActivity> controller =
				Robolectric.buildActivity(GDCordovaActivity.class, intent).setup();
		// This runs what the activity posted to the main looper while starting up.
		idle();
		return controller;
	}

	public static WebView webView(Activity activity) {
		return findView(activity.getWindow().getDecorView(), WebView.class);
	}

	/** The first view of that type in the tree, depth first. */
	public static <T extends View> T findView(View root, Class<T> type) {
		// The root itself counts. The result is null when nothing in the tree matches.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = findView(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work that other threads post. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 1500 rounds of 10 ms sleep give about 15 seconds, plus the time spent idling and
		// checking. Work posted to the main looper runs only when idled here, so the idle comes
		// before each check.
		for (int i = 0; i < 1500; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out waiting for " + what);
	}

	public static String javascript() {
		return String.join("\n", RecordingWebView.loaded);
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The events that Mixpanel has queued in its database, as JSON text. */
	public static List<String> mixpanelEvents() {
		List<String> events = new ArrayList<String>();
		// A missing file gives an empty list and is not created, because the database is opened
		// read-only.
		File db = context().getDatabasePath("mixpanel");
		if (!db.exists()) {
			return events;
		}
		SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor cursor = database.rawQuery("SELECT data FROM events", null)) {
			while (cursor.moveToNext()) {
				events.add(cursor.getString(0));
			}
		} catch (RuntimeException noTableYet) {
			// the worker has not created it yet
		} finally {
			database.close();
		}
		return events;
	}

	public static void waitForMixpanelEvent(String fragment) throws InterruptedException {
		waitFor("Mixpanel event " + fragment, () -> mixpanelEvents().stream().anyMatch(e -> e.contains(fragment)));
	}

	/**
	 * Serves body for url to the app's downloads; any other URL fails as this machine's network
	 * would. The handler is installed once per JVM, so the bodies live in system properties,
	 * which every test class loader sees.
	 */
	public static void serve(String url, String body) {
		// A second URL.setURLStreamHandlerFactory call throws an Error, so this flag must outlive
		// any one test class.
		if (System.getProperty("served.installed") == null) {
			System.setProperty("served.installed", "true");
			// Returning null for other protocols leaves the JDK's default handlers in place for
			// them.
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) {
					return new HttpURLConnection(u) {
						@Override
						public void connect() {
						}

						@Override
						public int getResponseCode() throws IOException {
							// The body is fetched first, so an unserved URL throws IOException
							// here instead of reporting 200.
							getInputStream();
							return HTTP_OK;
						}

						@Override
						public InputStream getInputStream() throws IOException {
							// The key is the full URL text, so serve() must be given the URL
							// exactly as the app requests it, query included. Serving the same URL
							// again replaces its body.
							String served = System.getProperty("served:" + getURL());
							if (served == null) {
								throw new IOException("no route to " + getURL());
							}
							return new ByteArrayInputStream(served.getBytes("UTF-8"));
						}

						@Override
						public void disconnect() {
						}

						@Override
						public boolean usingProxy() {
							return false;
						}
					};
				}
			} : null);
		}
		System.setProperty("served:" + url, body);
	}
}
