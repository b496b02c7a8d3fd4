/*
 * Relays named events between a Cordova web view and the app's EventBus, in both directions. Page
 * script calls bridge.sendEvent, and its payload is posted on the bus. Native code calls the
 * public sendEvent overloads, which broadcast JSON text through the page's $rootscope.
 * bridgeWebview must run first, because native sends use the stored web view.
 */
package com.taldato.nativejsbridge;

import android.webkit.JavascriptInterface;

import com.taldato.eventbus.EventBus;
import com.mustafaferhan.debuglog.DebugLog;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeJSBridge {

	// All Javascript events will be channelled through here

	// Constants
	private final String SEND_EVENT_COMMAND = "window.$rootscope.$broadcast"; // This is an extremely dodgy way of emitting an event

	// Members
	private CordovaWebView mCordovaWebView;

	// Singleton
	private static NativeJSBridge mInstance = null;

	public static NativeJSBridge getInstance()
	{
		if(mInstance == null) // no instance
		{
			mInstance = new NativeJSBridge();
		}

		return mInstance;
	}

	public void bridgeWebview(CordovaWebView cordovaWebView)
	{
		mCordovaWebView = cordovaWebView;
		// Page script reaches the new BridgeInterface under the global name "bridge".
		mCordovaWebView.addJavascriptInterface(new BridgeInterface(), "bridge");
	}

	private class BridgeInterface {

		@JavascriptInterface
		public void sendEvent(String eventName, String eventPayload)
		{
			JSONObject eventData = null;
			// A null payload posts null. Text that does not parse as a JSON object, including a
			// JSON array, is logged and also posts null.
			if(eventPayload != null)
			{
				try {
					eventData = new JSONObject(eventPayload);
				} catch (JSONException e) {
					DebugLog.e("Javascript event data not valid JSON: " + e.getMessage());
				}
			}

			EventBus.getDefault().post(eventName, eventData);
		}
	}

	public void sendEvent(final String eventName, JSONObject eventPayload)
	{
		sendEvent(eventName, eventPayload.toString());
	}

	public void sendEvent(String eventName, JSONArray eventPayload)
	{
		sendEvent(eventName, eventPayload.toString());
	}

	/**
	 * eventName is inserted unquoted, so it must already be JavaScript source. For example,
	 * eventName 'ready' with payload {"a":1} runs window.$rootscope.$broadcast('ready',
	 * "{\"a\":1}"), which hands listeners a string rather than an object.
	 */
	private void sendEvent(final String eventName, final String eventPayload)
	{
		// The payload is passed as an escaped Javascript string literal
		String jsCommand = SEND_EVENT_COMMAND + "(" + eventName + ", " + JSONObject.quote(eventPayload) + ")";
		evaluateJavascript(jsCommand);
	}

	private void evaluateJavascript(final String jsCommand)
	{
		mCordovaWebView.loadUrl("javascript:(function() {" + jsCommand + "})();");
	}

	public NativeJSBridge()
	{
	}
}
