package org.apache.cordova;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stand-in for Apache Cordova 3's CordovaWebViewClient: hands tel: and mailto: links to the dialer
 * and mail apps and lets the web view load everything else.
 */
public class CordovaWebViewClient extends WebViewClient {

    private static final String TAG = "CordovaWebViewClient";

    protected final CordovaInterface cordova;
    protected final CordovaWebView appView;

    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Cordova's also routes geo:, sms: and market: links; this stub does not.
        String action;
        if (url.startsWith("tel:")) {
            action = Intent.ACTION_DIAL;
        } else if (url.startsWith("mailto:")) {
            action = Intent.ACTION_SENDTO;
        } else {
            return false;
        }
        try {
            cordova.getActivity().startActivity(new Intent(action, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app to handle " + url, e);
        }
        return true;
    }
}
