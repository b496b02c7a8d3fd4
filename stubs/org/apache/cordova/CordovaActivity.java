package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Apache Cordova 3's CordovaActivity: an activity that reads config.xml, shows a
 * CordovaWebView as its content and loads URLs into it.
 */
public class CordovaActivity extends Activity implements CordovaInterface {

    protected CordovaWebView appView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.init(this);
    }

    /** Creates the web view, gives it the default client and makes it the content view. */
    public void init() {
        appView = new CordovaWebView(this);
        appView.setWebViewClient(new CordovaWebViewClient(this, appView));
        setContentView(appView);
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
