package com.taldato;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.taldato.nativeshell.GDCordovaActivity;
import com.taldato.okw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app on the Robolectric host: the application and the launcher activity come from the
 * manifest, the activity goes through create, start and resume, and what the screen holds is
 * printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class LaunchApp {

	@Test
	public void run() throws Exception {
		AppHarness.reset();
		// The launcher intent is the one the manifest's launcher entry resolves to.
		Intent launcher = AppHarness.context().getPackageManager()
				.getLaunchIntentForPackage(AppHarness.context().getPackageName());
		GDCordovaActivity activity = AppHarness.launch(launcher).get();
		// The web engine's part: the start page's start-up request, as www/index.html makes it.
		WebView web = AppHarness.webView(activity);
		shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "file:///cordova/init");
		// The sleep gives work started on other threads time to post back, and the idle then runs
		// it.
		Thread.sleep(500);
		AppHarness.idle();

		System.out.println("Activity: " + activity.getClass().getName());
		for (String url : AppHarness.RecordingWebView.loaded) {
			System.out.println((url.startsWith("javascript:") ? "JavaScript sent: " : "Web view loaded: ") + url);
		}
		View card = activity.findViewById(R.id.connectionStatusView);
		// The card counts as shown when its parent's alpha is above 0, whatever the card's own
		// visibility is.
		System.out.println("Offline key card shown: " + (card != null && ((View) card.getParent()).getAlpha() > 0));
		AlertDialog dialog = AppHarness.dialog();
		System.out.println("Open dialog: " + (dialog != null && dialog.isShowing()
				? shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() : "none"));
	}
}
