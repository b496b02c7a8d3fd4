/*
 * Runs process-wide setup once the application starts. It keeps the application context in a
 * static for getAppContext, initialises persistent data and analytics, configures push
 * notifications, and parses build-settings.json from assets into the public static mBuildSettings.
 * Both statics are assigned only in onCreate, so they read as null before it runs. mBuildSettings
 * also stays null when the asset cannot be read or parsed.
 */
package com.taldato.nativeshell;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.taldato.notifications.UAIntentReceiver;
import com.taldato.utilities.GDAnalytics;
import com.taldato.utilities.GDNotificationBuilder;
import com.taldato.utilities.GDPersitantDataHelper;
import com.mustafaferhan.debuglog.DebugLog;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GDApplication extends Application {

	// Statics
	private static Context mApplicationContext;
	public static JSONObject mBuildSettings;

	@Override
	public void onCreate()
	{
		// This is stored first because the helpers set up below are handed this context.
		mApplicationContext = getApplicationContext();
		// setup persistent data helper
		GDPersitantDataHelper.getInstance(mApplicationContext);

		// setup mixpanel
		GDAnalytics.setupInstance(getResources().getString(R.string.MIXPANEL_TOKEN), mApplicationContext);

		setupUrbanAirship();

		// Load build settings
		loadBuildSettings();
	}

	public static Context getAppContext() {
		return mApplicationContext;
	}

	// Setup UrbanAirship (push notifs)
	private void setupUrbanAirship()
	{
		Resources appResources = getResources();

		// Create airship options based on the default config
		AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);

		// Google project number used as the GCM sender
		options.gcmSender = appResources.getString(R.string.GCM_PROJECT_NUMBER);

		// development keys
		options.developmentAppKey = appResources.getString(R.string.UA_DEVELOPMENT_KEY);
		options.developmentAppSecret = appResources.getString(R.string.UA_DEVELOPMENT_APP_SECRET);

		// production keys
		options.productionAppKey = appResources.getString(R.string.UA_PRODUCTION_KEY);
		options.productionAppSecret = appResources.getString(R.string.UA_PRODUCTION_APP_SECRET);

		// Determine which push profile to use (production or development).
		options.inProduction = !appResources.getBoolean(R.bool.DEVELOPMENT_BUILD);

		// Takeoff!
		UAirship.takeOff(this, options);

		// Create a custom receiver
		PushManager.enablePush();
		// These push settings are applied after takeOff has received the options built above.
		PushManager.shared().setIntentReceiver(UAIntentReceiver.class);

		// Custom notification builder
		PushManager.shared().setNotificationBuilder(new GDNotificationBuilder());
	}

	private void loadBuildSettings() {

		try {
			InputStream is = getAssets().open("build-settings.json");
			// The buffer is sized from available() and filled by a single read, then decoded as
			// UTF-8.
			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);
			is.close();

			String JSONString = new String(buffer, "UTF-8");
			// The asset must hold one top-level JSON object; a top-level array throws
			// JSONException here.
			mBuildSettings = new JSONObject(JSONString);
		} catch (IOException e) {
			DebugLog.e("I/O Error opening build settings file");
			DebugLog.e("Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		} catch (JSONException e) {
			DebugLog.e("JSON Error parsing build settings File");
			DebugLog.e("Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
}
