package com.estimote.sdk.internal.utils;

import android.util.Log;

/** Stand-in for the Estimote SDK's logger L: writes to android.util.Log under "EstimoteSDK". */
public final class L {

    private static final String TAG = "EstimoteSDK";

    private L() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
