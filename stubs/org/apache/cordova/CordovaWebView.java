package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

/** Stand-in for Apache Cordova 3's CordovaWebView: a WebView with JavaScript turned on. */
public class CordovaWebView extends WebView {

    /**
     * Unlike Cordova's, adds no plugin bridge.
     */
    public CordovaWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
