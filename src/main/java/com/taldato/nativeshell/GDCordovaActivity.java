/*
 * Hosts the Cordova web view as the main screen and wires native features around it. onCreate
 * loads the start URL or a notification deep link, counts launches in preferences, and can overlay
 * an intro video. It also starts iBeacon monitoring when that is enabled and shows an offline
 * overlay driven by connectivity events. onStart attaches the JS bridge and a reload receiver that
 * onStop removes, then acts on notification extras. onResume and onPause toggle the foreground
 * flag, analytics and shake detection.
 */
package com.taldato.nativeshell;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.taldato.eventbus.EventAction;
import com.taldato.eventbus.EventBus;
import com.taldato.nativejsbridge.GDNativeJsBridge;
import com.taldato.utilities.GDAnalytics;
import com.taldato.utilities.GDConstants;
import com.taldato.utilities.GDDialogHelper;
import com.taldato.utilities.GDUtilities;
import com.taldato.utilities.GDiBeaconController;
import com.taldato.utilities.OfflineOverlay;
import com.squareup.seismic.ShakeDetector;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class GDCordovaActivity extends CordovaActivity implements
		ShakeDetector.Listener {

	// Members
	private GDiBeaconController miBeaconController;

	// Offline overlay
	private OfflineOverlay mKeyCard;
	/**
	 * This is the android.R.id.content frame; the intro video layer is added to it and removed
	 * from it.
	 */
	private FrameLayout mRootView;

	private RelativeLayout mVideoBackgroundView;
	private VideoView mVideoView;

	/**
	 * Created with this activity as its listener, so a detected shake calls hearShake. It is
	 * started in onResume and stopped in onPause.
	 */
	private ShakeDetector mShakeDetector = new ShakeDetector(this);

	/**
	 * Reloads the web view when a reload broadcast is received
	 */
	private BroadcastReceiver mReloadWebViewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The reload is posted to the UI thread because web view calls must run there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GDNativeJsBridge.getInstance().reloadWebview();
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// init prepares the Cordova web view before any URL is loaded into it below.
		super.init();

		// Stores this activity on the bus, which runs main-thread deliveries through it.
		EventBus.getDefault(this);

		// Check if we were launched from a notification

		if (getIntent().getStringExtra("actionType") != null) {
			// For actionType "internal", action becomes a hash route: action "offers/12" loads the
			// start URL plus "/#/offers/12". Any other actionType, or none, loads the plain start
			// URL.
			if (getIntent().getStringExtra("actionType").equals("internal")) {
				super.loadUrl(Config.getStartUrl() + "/#/"
						+ getIntent().getStringExtra("action"));
			} else {
				super.loadUrl(Config.getStartUrl());
			}
		} else {
			super.loadUrl(Config.getStartUrl());
		}

		// getting run count from preferences
		SharedPreferences settings = getApplication().getSharedPreferences(
				"GDPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// run_count goes up by one on each launch, so the first launch stores 1. rate_multiplier
		// is written back unchanged, which stores its default of 1 on first launch.
		int runCount = settings.getInt("run_count", 0);
		int rateMultiplier = settings.getInt("rate_multiplier", 1);
		editor.putInt("run_count", ++runCount);
		editor.putInt("rate_multiplier", rateMultiplier);
		editor.apply();

		// Root content view
		mRootView = findViewById(android.R.id.content);

		// Set up the shared dialog helper
		GDDialogHelper.setupInstance(this);

		// The video layer sits above the web view until it finishes or is tapped.
		if (getApplicationContext().getResources().getBoolean(
				R.bool.PLAY_INTRO_VIDEO)) {
			playInlineVideo();
		}

		if (getResources().getBoolean(R.bool.ENABLE_IBEACONS))
		{
			miBeaconController = new GDiBeaconController(
					getApplicationContext(), this);
		}
		else
		{
			// Null marks beacons as disabled; onDestroy checks for this before stopping.
			miBeaconController = null;
		}

		mKeyCard = new OfflineOverlay(this, mRootView);

		// Register listener for this
		EventBus.getDefault().on("network.connection.changed",
				new EventAction() {

					@Override
					public void execute(Object eventObject) {
						// The event object is cast to Boolean, so whatever posts this event must
						// send a Boolean.
						Boolean isConnected = (Boolean) eventObject;
						mKeyCard.isOnline(isConnected);
					}
				}, this, true);

		final GDCordovaActivity activity = this;

		// Connectivity is checked off the main thread. When the device is offline, the overlay is
		// flagged to refresh and shown in its offline state.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!GDUtilities.isOnline(activity)) {
					mKeyCard.setShouldRefresh(true);
					mKeyCard.isOnline(false);
				}
			}

		});
		thread.start();

	}

	/**
	 * True only between onResume and onPause; being public and static, other classes can read it.
	 */
	public static boolean mIsInForeground = false;

	@Override
	protected void onPause() {

		// Each pause records the close and flushes queued analytics events.
		GDAnalytics.trackAppClosed();
		GDAnalytics.flushEvents();
		mIsInForeground = false;
		mShakeDetector.stop();

		super.onPause();
	}

	@Override
	protected void onResume() {

		GDAnalytics.trackAppOpened();
		mIsInForeground = true;
		mShakeDetector.start((SensorManager) getSystemService(SENSOR_SERVICE));
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStart registers it again
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReloadWebViewReceiver);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Context context = getApplicationContext();

		// The bridge is re-pointed at this activity's appView on every start, so it follows the
		// current web view.
		GDNativeJsBridge gdNJSBridge = GDNativeJsBridge.getInstance(context,
				this);
		gdNJSBridge.setWebViewForBridge(this.appView);
		gdNJSBridge.setRequestIntercept(this);

		LocalBroadcastManager.getInstance(context).registerReceiver(
				mReloadWebViewReceiver,
				new IntentFilter("com.taldato.cordova.RELOAD_WEBVIEW"));

		// Check if we were launched from a notification and perform analytics
		// if we were
		Intent activityIntent = getIntent();
		// Notification extras are first tracked as a redeemed beacon offer, then dispatched on
		// actionType.
		if ( activityIntent.getStringExtra("actionType") != null )
		{
			String eventID = activityIntent.getStringExtra("eventID");
			String messageTitle = activityIntent.getStringExtra("messageTitle");
			String systemID = activityIntent.getStringExtra("systemID");
			String systemKey = activityIntent.getStringExtra("systemKey");
			String UUID = activityIntent.getStringExtra("uuid");
			String majorValue = activityIntent.getStringExtra("majorValue");
			String minorValue = activityIntent.getStringExtra("minorValue");
			String action = activityIntent.getStringExtra("action");

			GDAnalytics.trackBeaconEvent(GDConstants.AnalyticEventType.BEACON_OFFER_REDEEMED, eventID, messageTitle, systemID, systemKey, UUID, majorValue, minorValue);

			if( activityIntent.getStringExtra("actionType").equals("external") )
			{
				GDAnalytics.trackViewedWebsiteEvent(eventID, systemID, systemKey, action);
				// "external" opens action in the in-app browser.
				gdNJSBridge.sendOpenInAppBrowser(action);
			}
			if( activityIntent.getStringExtra("actionType").equals("internal") )
			{
                // "internal" navigates to item action within systemID.
                gdNJSBridge.sendGotoItem(action, systemID);
            }
			if ( activityIntent.getStringExtra("actionType").equals("call") )
			{
				GDAnalytics.trackCalledEvent(eventID, systemID, systemKey, action);
				// "call" opens the dialer rather than placing the call, so action "123" becomes
				// tel:123.
				Uri number = Uri.parse("tel:" + action);
                Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                startActivity(callIntent);
            }

			// Removing actionType keeps a later onStart from repeating the action and its
			// analytics.
			getIntent().removeExtra("actionType");

			// Dismiss the notification if it's still in the system tray
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// eventID doubles as the notification id. A missing or non-numeric eventID makes
			// parseInt throw NumberFormatException.
			notificationManager.cancel(Integer.parseInt(eventID));
		}
	}

	/* ************************************************************************ */
	/* Action Handling */
	/* ************************************************************************ */
	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the intent lets the next onStart act on the new notification extras.
		setIntent(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (miBeaconController != null) {
			miBeaconController.stop();
		}
	}

	private void playInlineVideo() {

		// A full-screen layer is built to hold the video so that it covers the root view.
		mVideoBackgroundView = new RelativeLayout(this);
		mVideoBackgroundView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mVideoView = new VideoView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Pinning to all four parent edges stretches the video across the layer.
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		mVideoView.setLayoutParams(params);
		mVideoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// On completion the layer is removed, revealing the web view beneath it.
						mVideoBackgroundView.removeAllViews();
						mRootView.removeView(mVideoBackgroundView);
					}
				});
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// video loaded event!
				mp.setLooping(false);
			}
		});

		// Tapping the video skips it when enabled
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// TODO: use build settings to determine this fact so it can
				// be turned on / off at will
				if (GDConstants.VIDEO_TAP_TO_SKIP) {
					// When tap-to-skip is on, playback stops and the layer is removed, just as on
					// completion.
					mVideoView.stopPlayback();
					mVideoBackgroundView.removeAllViews();
					mRootView.removeView(mVideoBackgroundView);
				}
				// Returning false leaves the touch unconsumed.
				return false;
			}
		});

		// The video is addressed as a raw resource of this package.
		mVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_video));

		mVideoBackgroundView.addView(mVideoView, params);
		// The same match-parent params size both the video and its layer.
		mRootView.addView(mVideoBackgroundView, params);

		mVideoView.start();
	}

	/* ************************************************************************ */
	/* Sensors */
	/* ************************************************************************ */
	@Override
	public void hearShake() {
		// A shake opens the debug menu.
		GDDialogHelper.displayDebugMenu(this);
	}

}
