/*
 * Shows the app's alert, rate, share, debug and beacon dialogs over an activity bound by
 * setupInstance. Instance methods fall back to that bound activity when given no context. So
 * setupInstance must run before getInstance returns non-null, and before the rate or share dialog
 * is used. Each method builds its dialog inside a runnable passed to runOnUiThread. Button
 * handlers write the rate_multiplier preference, start other apps, or hand the result to
 * GDNativeJsBridge and GDAnalytics.
 */
package com.taldato.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mustafaferhan.debuglog.DebugLog;
import com.taldato.data.GDiBeaconEvent;
import com.taldato.fragments.DebugDialogFragment;
import com.taldato.nativejsbridge.GDNativeJsBridge;
import com.taldato.okw.R;

import java.util.List;

/**
 * Shows the app's dialogs. Every dialog is built and shown on the UI thread, because the web
 * view's request hooks and JavaScript interfaces call in from other threads.
 */
public class GDDialogHelper
{

	/**
	 * Lets displayDebugMenu find a menu that is already attached, so repeated taps don't stack
	 * copies.
	 */
	private static final String kDebugMenuTag = "debug_menu";

	private static GDDialogHelper mInstance = null;

	/**
	 * The activity dialogs attach to when a caller gives no context; setupInstance replaces it in
	 * place.
	 */
	private Activity mActivity;

	private GDDialogHelper(Activity activity)
	{
		mActivity = activity;
	}

	/**
	 * Binds the helper to the activity; a later call rebinds it to the new activity.
	 */
	public static synchronized void setupInstance(Activity activity)
	{
		// The class lock makes the first call create the helper once, even if two threads race.
		if (mInstance == null)
		{
			mInstance = new GDDialogHelper(activity);
		}
		else
		{
			// Rebinding reuses the same helper, so references taken from getInstance stay valid.
			mInstance.mActivity = activity;
		}
	}

	/**
	 * Null until setupInstance has been called.
	 */
	public static synchronized GDDialogHelper getInstance()
	{
		return mInstance;
	}

	/* ************************************************************************ */
	/* Generic dialogs */
	/* ************************************************************************ */

	/**
	 * A null listener just closes the dialog. The context must be an activity.
	 */
	public static void displayTwoButtonDialog(final int titleId, final int messageId,
			final int positiveId, final int negativeId,
			final DialogInterface.OnClickListener positiveListener,
			final DialogInterface.OnClickListener negativeListener, final Context context)
	{
		// The whole build-and-show runs on the UI thread, as AlertDialog requires.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(context)
						.setTitle(titleId)
						.setMessage(messageId)
						.setPositiveButton(positiveId, positiveListener)
						.setNegativeButton(negativeId, negativeListener)
						.show();
			}
		});
	}

	public void displayAlertDialog(int titleId, int messageId, Context context)
	{
		// Resolved once so the two strings and the dialog all come from the same context; the
		// strings are loaded on the calling thread.
		Context dialogContext = dialogContext(context);
		displayAlertDialog(dialogContext.getString(titleId), dialogContext.getString(messageId), dialogContext);
	}

	/**
	 * One OK button. A null context falls back to the bound activity.
	 */
	public void displayAlertDialog(final String title, final String message, Context context)
	{
		// The fallback is taken on the calling thread, so a rebind before the post runs does not
		// change the dialog's window.
		final Context dialogContext = dialogContext(context);

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(dialogContext)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}

	/**
	 * Shows the debug menu unless it is already showing.
	 */
	public static void displayDebugMenu(final Activity activity)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				FragmentManager fragmentManager = activity.getFragmentManager();
				// A fragment still attached under the tag means the menu is open, so nothing new
				// is shown.
				if (fragmentManager.findFragmentByTag(kDebugMenuTag) == null)
				{
					new DebugDialogFragment().show(fragmentManager, kDebugMenuTag);
				}
			}
		});
	}

	/* ************************************************************************ */
	/* Rate dialog */
	/* ************************************************************************ */

	/**
	 * Rate opens the store page and Never ends the prompt, both by setting rate_multiplier to -1,
	 * which no run count matches. Later raises rate_multiplier by one, so the prompt comes back at
	 * the next multiple of RATE_LAUNCH_COUNT_CHECK_NUMBER.
	 */
	public void displayRateDialog()
	{
		// Captured before posting, so the dialog uses the activity bound at call time.
		final Activity activity = mActivity;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The same "GDPreference" file the push receiver writes the last message ID to.
				final SharedPreferences preferences = activity.getSharedPreferences("GDPreference", Context.MODE_PRIVATE);

				new AlertDialog.Builder(activity)
						.setTitle(R.string.rate_alert_title)
						.setMessage(R.string.rate_alert_message)
						.setPositiveButton(R.string.rate_alert_rate, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The market scheme asks a store app for this package's page; a
								// device without one throws, which is caught below.
								Intent rateIntent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + activity.getPackageName()));
								try
								{
									activity.startActivity(rateIntent);
								}
								catch (ActivityNotFoundException e)
								{
									DebugLog.e("No app can open the store page: " + e.getLocalizedMessage());
								}
								// Written after the attempt, so the prompt also ends when no store
								// app could open the page.
								preferences.edit().putInt("rate_multiplier", -1).apply();
							}
						})
						.setNeutralButton(R.string.rate_alert_later, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// A missing value counts as 1, so the first Later stores 2 and the
								// next stores 3.
								int rateMultiplier = preferences.getInt("rate_multiplier", 1);
								preferences.edit().putInt("rate_multiplier", rateMultiplier + 1).apply();
							}
						})
						.setNegativeButton(R.string.rate_alert_never, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								preferences.edit().putInt("rate_multiplier", -1).apply();
							}
						})
						.show();
			}
		});
	}

	/* ************************************************************************ */
	/* Share dialog */
	/* ************************************************************************ */

	/**
	 * Lists the installed apps that share plain text; picking one sends the subject and content
	 * to it and reports its label to the page.
	 */
	public void displayShareDialog(final String subject, final String content)
	{
		final Activity activity = mActivity;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final PackageManager packageManager = activity.getPackageManager();
				Intent queryIntent = new Intent(Intent.ACTION_SEND);
				queryIntent.setType("text/plain");
				// Every activity answering a plain-text send; an empty list leaves a dialog with
				// only the title.
				final List<ResolveInfo> shareApps = packageManager.queryIntentActivities(queryIntent, 0);

				final LayoutInflater inflater = activity.getLayoutInflater();
				ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(activity, R.layout.share_dialog, shareApps)
				{
					@Override
					public View getView(int position, View convertView, ViewGroup parent)
					{
						// A recycled row is reused and only filled again; a new one is inflated
						// unattached because the list adds it itself.
						View row = convertView;
						if (row == null)
						{
							row = inflater.inflate(R.layout.share_dialog, parent, false);
						}

						ResolveInfo shareApp = getItem(position);
						((ImageView) row.findViewById(R.id.shareImage)).setImageDrawable(shareApp.loadIcon(packageManager));
						((TextView) row.findViewById(R.id.shareName)).setText(shareApp.loadLabel(packageManager));

						return row;
					}
				};

				new AlertDialog.Builder(activity)
						.setTitle(R.string.share_dialog_title)
						.setAdapter(adapter, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The adapter is backed by this same list, so which indexes it
								// directly.
								ResolveInfo shareApp = shareApps.get(which);
								String shareAppLabel = shareApp.loadLabel(packageManager).toString();

								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								// Naming the picked activity sends straight to it without the
								// system chooser.
								shareIntent.setClassName(shareApp.activityInfo.packageName, shareApp.activityInfo.name);
								shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
								shareIntent.putExtra(Intent.EXTRA_TEXT, content);

								try
								{
									activity.startActivity(shareIntent);
									// Reported only when startActivity returned without throwing,
									// so a failed share is not counted.
									GDNativeJsBridge.getInstance().sendShareMetrics(shareAppLabel);
								}
								catch (ActivityNotFoundException e)
								{
									DebugLog.e("Could not share with " + shareAppLabel + ": " + e.getLocalizedMessage());
								}
							}
						})
						.show();
			}
		});
	}

	/* ************************************************************************ */
	/* iBeacon dialog */
	/* ************************************************************************ */

	/**
	 * Engage carries out the event's action the way a tapped beacon notification does; Dismiss
	 * closes.
	 */
	public void displayiBeaconEventDialog(final GDiBeaconEvent event, Context context)
	{
		final Context dialogContext = dialogContext(context);

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(dialogContext)
						.setTitle(event.getMessageTitle())
						.setMessage(event.getMessageBody())
						.setPositiveButton(event.getMessageEngage(), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Gets the resolved dialog context, which the call action uses to
								// start the dialer.
								performEventAction(event, dialogContext);
							}
						})
						.setNegativeButton(event.getMessageDismiss(), null)
						.show();
			}
		});
	}

	/**
	 * Tracks the redemption for every event, then acts by action type. "external" opens action as
	 * a URL in the in-app browser. "internal" goes to the item with the system ID. "call" opens
	 * the dialer with action as the number. Any other type, null included, only gets the
	 * redemption tracked.
	 */
	private static void performEventAction(GDiBeaconEvent event, Context context)
	{
		String eventID = Integer.toString(event.getEventID());
		String actionType = event.getActionType();
		String action = event.getAction();

		GDAnalytics.trackBeaconEvent(GDConstants.AnalyticEventType.BEACON_OFFER_REDEEMED, event);

		if ("external".equals(actionType))
		{
			GDAnalytics.trackViewedWebsiteEvent(eventID, event.getSystemID(), event.getSystemKey(), action);
			GDNativeJsBridge.getInstance().sendOpenInAppBrowser(action);
		}
		else if ("internal".equals(actionType))
		{
			GDNativeJsBridge.getInstance().sendGotoItem(action, event.getSystemID());
		}
		else if ("call".equals(actionType))
		{
			GDAnalytics.trackCalledEvent(eventID, event.getSystemID(), event.getSystemKey(), action);

			// ACTION_DIAL fills in the dialer without placing the call; action "0113 555" becomes
			// "tel:0113 555".
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + action));
			if (!(context instanceof Activity))
			{
				// Starting an activity from a non-activity context throws without a new task flag.
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try
			{
				context.startActivity(callIntent);
			}
			catch (ActivityNotFoundException e)
			{
				// Tracking already happened above, so a failed dial is still counted as called.
				DebugLog.e("No app can dial " + action + ": " + e.getLocalizedMessage());
			}
		}
	}

	/* ************************************************************************ */
	/* Helpers */
	/* ************************************************************************ */

	private Context dialogContext(Context context)
	{
		// Falls back to mActivity, which is still null before setupInstance.
		return (context != null) ? context : mActivity;
	}

	/**
	 * Runs at once when already on the UI thread, otherwise posts to it.
	 */
	private static void runOnUiThread(Runnable runnable)
	{
		// On the main thread the dialog is shown before the call returns; elsewhere it shows once
		// the main looper reaches the post.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			runnable.run();
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
