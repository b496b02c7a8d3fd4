/*
 * Links the native Android shell to the JavaScript app in a Cordova web view. A lazily created
 * singleton holds the app and activity contexts, a Mixpanel client and the web view.
 * `getInstance(Context, Context)` supplies the contexts, `setWebViewForBridge` the web view, and
 * `setRequestIntercept` wraps that web view, so it must come after. Native-to-page calls all go
 * through `sendRawJavascript`, which loads a `javascript:` URL on the UI thread. Page-to-native
 * calls arrive as intercepted requests to special URLs for metrics, dialogs and app start, while
 * push broadcasts and network changes are forwarded into the page.
 */
package com.taldato.nativejsbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.taldato.eventbus.EventAction;
import com.taldato.eventbus.EventBus;
import com.taldato.nativeshell.GDApplication;
import com.taldato.nativeshell.GDCordovaActivity;
import com.taldato.okw.R;
import com.taldato.utilities.GDDialogHelper;
import com.taldato.utilities.GDUtilities;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mustafaferhan.debuglog.DebugLog;
import com.urbanairship.push.PushManager;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GDNativeJsBridge {

    private static GDNativeJsBridge mInstance = null;

    private MixpanelAPI mMixpanelInstance;

    private Context mGDAppContext;
    private Context mGDActivityContext;
    private CordovaWebView mCordovaWebView;

    /**
     * Each constant is the start of a script command; the `send` methods append the argument and a
     * closing semicolon.
     */
    private final String kNewMessageJavascriptFunction = "window.nativeInboxMessage";
    private final String kSetConnectivityJavascriptFunction = "window.setConnectivity";
    private final String kSetTelephonyJavascriptFunction = "window.setTelephony";
    private final String kSetPushTokenJavascriptFunction = "window.setDeviceToken";
    private final String kSetDevicePlatformJavascriptFunction = "window.setDevicePlatform";
    private final String kGotoMessageJavascriptFunction = "window.goToMessage";
    /**
     * An assignment rather than a function, so the argument is appended without parentheses:
     * `sendGotoItem("42")` yields `window.location.href = window.location.pathname + "#/42";`.
     */
    private final String kGotoItemJavascriptFunction = "window.location.href = window.location.pathname + ";
    private final String kGotoSystemJavascriptFunction = "window.GD.router.redirectToSystem";
    private final String kShowActivityJavascriptFunction = "GD.layout.showActivity()";
    private final String kOpenInAppBrowserJavascriptFunction = "window.open";
    private final String kSendShareMetricsJavascriptFunction = "window.triggerShareMetricEvent";

    private final String kImageAssetsPathPrefix = "www/media/images/";

    private BroadcastReceiver mMessageReceiver;

    private GDNativeJsBridge() {

        // On each local push broadcast, the message ID is first passed into the page, then the
        // user is asked whether to open it.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DebugLog.e("Message received");

                sendPushMessage(intent);

                GDDialogHelper.displayTwoButtonDialog(
                    R.string.new_message_alert_title,
                    R.string.new_message_alert_message,
                    R.string.new_message_alert_accept,
                    R.string.new_message_alert_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Opens the message ID stored by the utilities, read at click
                                    // time from the app context, rather than one read from the
                                    // intent.
                                    getInstance().sendGotoMessage( GDUtilities.getLastMessageID(mGDAppContext) );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // nothing
                            }
                        }
                    },
                    null,
                    mGDActivityContext
                );
            }
        };
    }


    /**
     * Sets no contexts; it returns a bridge whose fields stay null until the two-argument form has
     * run.
     */
    public static GDNativeJsBridge getInstance(){
        if ( mInstance == null ) {
            mInstance = new GDNativeJsBridge();
        }
        return mInstance;
    }


    /**
     * Each call registers the receiver again, after dropping the registration of the call before.
     */
    public static GDNativeJsBridge getInstance( Context appContext, Context activityContext ){
        if ( mInstance == null ) {
            mInstance = new GDNativeJsBridge();
        }

        mInstance.mGDAppContext = appContext;
        mInstance.mGDActivityContext = activityContext;

        String mixpanelToken = appContext.getResources().getString(R.string.MIXPANEL_TOKEN);
        // Rebuilt on each call from the token resource and the newest app context.
        mInstance.mMixpanelInstance = MixpanelAPI.getInstance( appContext, mixpanelToken );

        // Without the unregister, every call would add another registration, and one broadcast
        // would run the receiver and its dialog once per call.
        LocalBroadcastManager.getInstance( mInstance.mGDAppContext ).unregisterReceiver(mInstance.mMessageReceiver);
        LocalBroadcastManager.getInstance( mInstance.mGDAppContext ).registerReceiver(mInstance.mMessageReceiver, new IntentFilter("com.taldato.push.NEW_MESSAGE"));

        return mInstance;
    }


    public void setWebViewForBridge( CordovaWebView wView ){
        mCordovaWebView = wView;

        // Exposes a `ShareInterface` object to page script under the name `shareInterface`.
        mCordovaWebView.addJavascriptInterface(new ShareInterface(), "shareInterface");

        NativeJSBridge.getInstance().bridgeWebview( wView );

        // Subscribed with this bridge as subscriber and main-thread delivery, so the handler runs
        // on the UI thread via the bus's activity. Each call replaces the one before.
        EventBus.getDefault().remove( this, "network.connection.changed" );
        EventBus.getDefault().on( "network.connection.changed", new EventAction() {
            public void execute( Object eventObject ) {
                // The cast requires that this event is posted with a Boolean; the handler runs on
                // the UI thread.
                Boolean isConnected = (Boolean) eventObject;
                DebugLog.d( "Network is connected: " + isConnected.toString() );

                sendNetworkConnectivity( isConnected );

                // Connectivity is sent in both directions, but the cache is cleared only on
                // reconnect.
                if ( isConnected && mCordovaWebView != null ) {
                    // if the network just came back online, clear the webview cache
                    mCordovaWebView.clearCache(true);
                }
            }
        }, this, true );
    }


    public void setRequestIntercept( CordovaInterface cordova ){
        CordovaWebViewClient cordovaWebViewClient = new CordovaWebViewClient(cordova, mCordovaWebView) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ( url.startsWith("mailto:") ){
                    try {
                        // Mailto links are decoded before being handed on, so encoded characters
                        // reach the mail app as text; a plus sign stays a plus.
                        url = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
                    }
                    catch ( UnsupportedEncodingException e ){
                        DebugLog.e("Could not decode Mailto URL: " + url);
                    }
                }
                // The possibly rewritten URL still goes through Cordova's own handling.
                return super.shouldOverrideUrlLoading( view, url );
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = null;

                if ( url.contains("/cordova/metrics") ) {
                    response = metricsEndpointResponse(url);
                }
                else if ( url.startsWith("file:///cordova") ){
                    response = cordovaEndpointResponse(url);
                }
                else if ( url.contains("/dialog/?message") ) {
                    response = dialogRequestResponse(url);
                }
                else if ( !GDUtilities.isOnline(mGDAppContext) && url.contains("/requests") ) {
                    // If not online and trying to hit server, display Offline Dialog
                    GDDialogHelper.getInstance().displayAlertDialog(R.string.request_offline_title, R.string.request_offline_message, mGDActivityContext);
                }

                return response;
            }
        };

        mCordovaWebView.setWebViewClient(cordovaWebViewClient);
    }


    public void reloadWebview(){
        mCordovaWebView.reload();
    }


    /**
     * Turns a metrics request from the page into Mixpanel calls and answers with a JSON `true` in
     * every case.
     */
    private WebResourceResponse metricsEndpointResponse( String url ){
        HashMap<String, String> queryMap = (HashMap<String, String>) stringURLToDecodedQueryHashMap(url);
        queryMap = GDUtilities.getArrayNameStrippedHashMap(queryMap);
        // Added after the query is parsed, so these values replace any query parameters with the
        // same names.
        queryMap.put("Connection", (GDUtilities.isOnline(GDApplication.getAppContext())?"true":"false"));
        queryMap.put("TimeStamp", GDUtilities.getCurrentTimestamp());

        if ( url.contains( "track?" ) ){

            // Special rules for App Opened and App Closed events
            String eventName = queryMap.get("action");
            // The page sends the event name in `action`; it is removed so that it is not also sent
            // as a property.
            if( (eventName.equals("App Opened") ) || (eventName.equals("App Closed") ) ){
                // App Opened and App Closed are not tracked here
            }
            else{
                queryMap.remove( "action" );
                mMixpanelInstance.track( eventName, new JSONObject(queryMap) );
            }
        }

        // Every remaining parameter, including `Connection` and `TimeStamp`, becomes a super
        // property sent with later events.
        if ( url.contains( "identify?" ) ){
            mMixpanelInstance.registerSuperProperties(new JSONObject(queryMap));
        }

        return new WebResourceResponse( "application/json", "UTF-8", new ByteArrayInputStream("true".getBytes()));
    }


    /**
     * Shows the decoded `message` parameter in an alert titled with the app name and returns an
     * empty body.
     */
    private WebResourceResponse dialogRequestResponse( String url ){
        Map<String, String> queryMap = stringURLToDecodedQueryHashMap(url);

        String message = queryMap.get("message");
        String appTitle = GDApplication.getAppContext().getResources().getString(R.string.app_name);
        GDDialogHelper.getInstance().displayAlertDialog( appTitle, message, mGDActivityContext);

        return new WebResourceResponse( "text/plain", "UTF-8",  new ByteArrayInputStream(new byte[0]));
    }


    /**
     * Acts as the page's start-up handshake: the response body is the stored last message ID, or
     * empty if there is none. Answering also pushes device state into the page.
     */
    private WebResourceResponse cordovaEndpointResponse( String url ){
        // Get last message ID
        SharedPreferences settings = mGDAppContext.getSharedPreferences( "GDPreference", Context.MODE_PRIVATE );
        String messageID = settings.getString( "message_id", null );
        ByteArrayInputStream responseStream;

        if ( messageID != null ) {
            responseStream = new ByteArrayInputStream(messageID.getBytes());
        } else {
            responseStream = new ByteArrayInputStream(new byte[0]);
        }

        // Always send telephony, platform, token, and connectivity on app init
        sendTelephonyState( mGDAppContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) );
        sendDevicePlatform();
        sendDeviceToken( PushManager.shared().getAPID() );
        sendNetworkConnectivity( GDUtilities.isOnline(mGDAppContext) );

        // Check for run_count to launch 'Rate Us' dialog
        SharedPreferences prefs = mGDAppContext.getSharedPreferences( "GDPreference", Context.MODE_PRIVATE );
        int runCount = prefs.getInt( "run_count", 1 );
        int rateMultiplier = prefs.getInt( "rate_multiplier", 1 );
        int runCountRateCheck = mGDAppContext.getResources().getInteger( R.integer.RATE_LAUNCH_COUNT_CHECK_NUMBER );

        // Shown only on an exact match: with a check number of 5 and a multiplier of 2, a run
        // count of 10 shows the dialog, while 9 or 11 do not.
        if ( runCount == ( runCountRateCheck * rateMultiplier ) ) {
            GDDialogHelper.getInstance().displayRateDialog();
        }

        // Set javascript ready flag
        GDUtilities.setJavascriptReadyFlag(true);

        return new WebResourceResponse( "text/plain", "UTF-8", responseStream );
    }


    /**
     * Only the message ID reaches the page; type and title are collected but not passed on.
     */
    public void sendPushMessage( Intent messageIntent ) {
        JSONObject messagePayload = new JSONObject();
        String javascriptCommand = "";

        try{
            // A missing `message_id` extra makes `put` drop the key and `getString` throw, so the
            // empty command is what gets sent.
            messagePayload.put( "message_id", messageIntent.getStringExtra("message_id") );
            messagePayload.put( "message_type", messageIntent.getStringExtra("message_type") );
            messagePayload.put( "message_title", messageIntent.getStringExtra("message_title") );

            javascriptCommand = kNewMessageJavascriptFunction + "(" + JSONObject.quote( messagePayload.getString("message_id") ) + ");";
        }
        catch ( JSONException e ){
            DebugLog.e(e.toString());
            e.printStackTrace();
        }

        sendRawJavascript( javascriptCommand );
    }


    public void sendNetworkConnectivity( Boolean connectionFlag ) {
        // String concatenation turns the Boolean into the script literal `true`, `false` or
        // `null`.
        String javascriptCommand = kSetConnectivityJavascriptFunction + "(" + connectionFlag + ");";
        sendRawJavascript( javascriptCommand );
    }


    public void sendTelephonyState(Boolean telephonyStateFlag) {
        String javascriptCommand = kSetTelephonyJavascriptFunction + "(" + telephonyStateFlag + ");";
        sendRawJavascript( javascriptCommand );
    }

    public void sendDeviceToken( String deviceToken ) {
        // With no token, nothing is sent to the page.
        if ( deviceToken != null ) {
            String javascriptCommand = kSetPushTokenJavascriptFunction + "(" + JSONObject.quote( deviceToken ) + ");";
            sendRawJavascript(javascriptCommand);
        }
    }


    public void sendDevicePlatform() {
        String javascriptCommand = kSetDevicePlatformJavascriptFunction + "(\"android\");";
        sendRawJavascript(javascriptCommand);
    }


    public void sendGotoMessage( String messageID ){
        // The ID goes in as a number when it is all digits and as a quoted string otherwise; see
        // `messageIDLiteral`.
        String javascriptCommand = kGotoMessageJavascriptFunction + "(" + messageIDLiteral( messageID ) + ");";
        sendRawJavascript( javascriptCommand );
    }


    public void sendGotoItem( String itemID ){
        String javascriptCommand = kGotoItemJavascriptFunction + JSONObject.quote( "#/" + itemID ) + ";";
        sendRawJavascript( javascriptCommand );
    }


    public void sendGotoItem( String itemID, String systemID ){
        // Both commands are queued on the UI thread in call order, so the activity view shows
        // before the redirect.
        sendShowActivity();
        String javascriptCommand = kGotoSystemJavascriptFunction + "(" + JSONObject.quote( systemID ) + ", " + JSONObject.quote( itemID ) + ");";
        sendRawJavascript( javascriptCommand );
    }


    public void sendOpenInAppBrowser( String url ){
        // `JSONObject.quote` escapes the URL into a script string literal, so quotes in it cannot
        // end the argument early.
        String javascriptCommand = kOpenInAppBrowserJavascriptFunction + "(" + JSONObject.quote( url ) + ", '_blank', 'location=no,enableViewPortScale=yes');";
        sendRawJavascript( javascriptCommand );
    }


    public void sendShowActivity(){
        sendRawJavascript( kShowActivityJavascriptFunction );
    }


    public void sendShareMetrics( String shareChannel ){
        String javascriptCommand = kSendShareMetricsJavascriptFunction + "(" + JSONObject.quote( shareChannel ) + ");";
        sendRawJavascript( javascriptCommand );
    }


    /**
     * Examples: `"123"` gives `123`, `"-7"` gives `-7`, `"a1"` gives `"a1"` in quotes, and null
     * gives the literal `null`.
     */
    private String messageIDLiteral( String messageID ){
        if ( messageID == null ) {
            return "null";
        }
        if ( messageID.matches("-?\\d+") ) {
            return messageID;
        }
        return JSONObject.quote( messageID );
    }


    public void clearCache() {
        mCordovaWebView.clearCache(true);
    }


    public void clearLocalStorage() {
        sendRawJavascript("localStorage.clear();");
    }


    /**
     * `loadUrl` must run on the UI thread, so it is posted there; the activity context must be a
     * `GDCordovaActivity` for the cast to succeed.
     */
    public void sendRawJavascript( final String rawJSCode ) {
        ((GDCordovaActivity) mGDActivityContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCordovaWebView.loadUrl("javascript:" + rawJSCode);
            }
        });
    }


    /**
     * Returns the text after the last slash: for `a/b/c.png` this is `c.png`.
     */
    private String fileNameFromURL( String urlString ){
        String[] urlComponents = urlString.split("/");
        return urlComponents[urlComponents.length - 1];
    }


    /**
     * Returns null for a malformed URL and an empty map when there is no query. For
     * `a=1&b=x%20y&c&a=2` the result is a=2, b="x y" and c="", because a later duplicate key
     * replaces an earlier one.
     */
    private Map<String, String> stringURLToDecodedQueryHashMap( String urlString ){
        URL url = null;

        try {
            url = new URL( urlString );
        }
        catch( MalformedURLException e ){
            return null;
        }

        String encodedQuery = url.getQuery();
        Map<String, String> queryMap = new HashMap<String, String>();

        if ( encodedQuery != null && encodedQuery.length() > 0 ) {

            String[] pairs = encodedQuery.split("&");

            for( String s : pairs ){
                // Splits on the first equals sign only, so a value may hold more of them.
                String[] keyValue = s.split("=", 2);

                if ( keyValue.length > 1 ) {
                    try {
                        queryMap.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
                    }
                    catch ( UnsupportedEncodingException e ){
                        DebugLog.e("Could not decode Query key or value: \"" + keyValue[0] + ":" + keyValue[1] + "\"");
                    }
                }
                else {
                    try {
                        queryMap.put(URLDecoder.decode(keyValue[0], "UTF-8"), "");
                    }
                    catch ( UnsupportedEncodingException e ){
                        DebugLog.e("Could not decode Query key or value: \"" + keyValue[0] + ":" + keyValue[1] + "\"");
                    }
                }
            }
        }

        return queryMap;
    }
}
