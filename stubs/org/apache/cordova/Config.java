/*
 * Holds the start page that init reads from the content element of config.xml; unlike Cordova,
 * this stub reads nothing else there, such as preferences, access rules or plugins.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for Apache Cordova 3's Config: reads the start page (the content element's src) from
 * the app's res/xml/config.xml.
 */
public class Config {

    private static final String TAG = "CordovaConfig";
    private static final String DEFAULT_SRC = "index.html";

    private static String startSrc = DEFAULT_SRC;

    private Config() {
    }

    public static void init(Activity activity) {
        startSrc = DEFAULT_SRC;
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        if (id == 0) {
            Log.w(TAG, "res/xml/config.xml is missing");
            return;
        }
        XmlResourceParser xml = activity.getResources().getXml(id);
        try {
            int event = xml.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "content".equals(xml.getName())) {
                    String src = xml.getAttributeValue(null, "src");
                    if (src != null && src.length() > 0) {
                        startSrc = src;
                    }
                }
                event = xml.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read config.xml", e);
        } finally {
            xml.close();
        }
    }

    public static String getStartUrl() {
        if (startSrc.contains("://")) {
            return startSrc;
        }
        return "file:///android_asset/www/" + startSrc;
    }
}
