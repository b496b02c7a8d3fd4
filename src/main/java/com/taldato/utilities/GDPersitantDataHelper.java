package com.taldato.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldato.nativeshell.GDApplication;

/**
 * Keeps small pieces of state across restarts, such as the time window of a triggered beacon
 * event.
 */
public class GDPersitantDataHelper
{

	private static final String kPreferencesName = "GDPersistantData";
	private static final String kTimeWindowKeyPrefix = "time_window_";

	private static GDPersitantDataHelper mInstance = null;

	private final Context mAppContext;
	private final SharedPreferences mPreferences;

	private GDPersitantDataHelper(Context appContext)
	{
		// Only the application context is kept, so the helper never holds an activity.
		mAppContext = appContext;
		mPreferences = appContext.getSharedPreferences(kPreferencesName, Context.MODE_PRIVATE);
	}

	/**
	 * Sets up the helper for the application of the given context; a different application (a new
	 * process or test) gets a fresh helper.
	 */
	public static synchronized GDPersitantDataHelper getInstance(Context context)
	{
		Context appContext = context.getApplicationContext();
		// Some contexts give no application context; the given one is then used as it is.
		if (appContext == null)
		{
			appContext = context;
		}

		// Compared by identity: any other context object counts as a different application.
		if (mInstance == null || mInstance.mAppContext != appContext)
		{
			mInstance = new GDPersitantDataHelper(appContext);
		}

		return mInstance;
	}

	/**
	 * The helper set up by getInstance(Context); if none was set up yet, one is made from the
	 * application context when there is one, else null.
	 */
	public static synchronized GDPersitantDataHelper getInstance()
	{
		if (mInstance == null && GDApplication.getAppContext() != null)
		{
			mInstance = new GDPersitantDataHelper(GDApplication.getAppContext());
		}

		return mInstance;
	}

	public void saveTimeWindow(String timeWindowJSON, int eventID)
	{
		// One key per event: event 42 uses "time_window_42". Saving again overwrites it.
		mPreferences.edit().putString(kTimeWindowKeyPrefix + eventID, timeWindowJSON).apply();
	}

	/**
	 * The JSON text saved for the event, or null when none was saved.
	 */
	public String getSavedTimeWindow(int eventID)
	{
		return mPreferences.getString(kTimeWindowKeyPrefix + eventID, null);
	}
}
