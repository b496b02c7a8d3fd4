package com.urbanairship;

import android.app.Application;
import android.content.Context;

/** Stand-in for the Urban Airship SDK's UAirship: keeps the app context from takeOff. */
public class UAirship {

    private static final UAirship INSTANCE = new UAirship();

    private Context applicationContext;

    private UAirship() {
    }

    /**
     * Ignores options, which the SDK applies.
     */
    public static void takeOff(Application app, AirshipConfigOptions options) {
        INSTANCE.applicationContext = app.getApplicationContext();
    }

    public static UAirship shared() {
        return INSTANCE;
    }

    /** Null until takeOff. */
    public Context getApplicationContext() {
        return applicationContext;
    }
}
