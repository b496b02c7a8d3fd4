package org.apache.cordova;

import android.app.Activity;

/** Stand-in for Apache Cordova 3's CordovaInterface: gives plugins and clients the hosting activity. */
public interface CordovaInterface {

    Activity getActivity();
}
