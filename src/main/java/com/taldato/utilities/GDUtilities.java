package com.taldato.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mustafaferhan.debuglog.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the native parts of the app.
 */
public class GDUtilities
{

	/**
	 * Applies to connecting and separately to each wait on a read, so a slow body can take longer
	 * than this in total.
	 */
	private static final int kTimeoutMillis = 15000;

	/**
	 * Matches keys such as "properties[Room]" and captures the inner name.
	 */
	private static final Pattern kArrayNamePattern = Pattern.compile("^[^\\[\\]]+\\[([^\\[\\]]+)\\]$");

	/**
	 * Set once the page has made its start-up request; read from several threads.
	 */
	private static volatile boolean mJavascriptReady = false;

	public static boolean isOnline(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service counts as offline.
		if (connectivityManager == null)
		{
			return false;
		}

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no active network.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * The message ID of the last push received, or null when none has been stored.
	 */
	public static String getLastMessageID(Context context)
	{
		return context.getSharedPreferences("GDPreference", Context.MODE_PRIVATE).getString("message_id", null);
	}

	/**
	 * Turns keys such as "properties[Room]" into "Room"; other keys are kept as they are. A null
	 * map gives an empty one.
	 */
	public static HashMap<String, String> getArrayNameStrippedHashMap(HashMap<String, String> map)
	{
		HashMap<String, String> strippedMap = new HashMap<String, String>();
		if (map == null)
		{
			return strippedMap;
		}

		for (Map.Entry<String, String> entry : map.entrySet())
		{
			String key = entry.getKey();
			// A null key is copied through as null.
			if (key != null)
			{
				Matcher matcher = kArrayNamePattern.matcher(key);
				if (matcher.matches())
				{
					key = matcher.group(1);
				}
			}
			// Keys that strip to the same name, such as "a[Room]" and "b[Room]", leave only one
			// entry. Which one survives follows the map's iteration order.
			strippedMap.put(key, entry.getValue());
		}

		return strippedMap;
	}

	public static String getCurrentTimestamp()
	{
		// Device time zone with no offset in the text. Locale.US keeps the digits ASCII on every
		// device locale.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
	}

	public static void setJavascriptReadyFlag(boolean flag)
	{
		mJavascriptReady = flag;
	}

	public static boolean getJavascriptReadyFlag()
	{
		return mJavascriptReady;
	}

	/**
	 * Fetches the URL with a GET and returns the body as UTF-8 text, or null on any failure
	 * (including a non-2xx response). Blocks, so it must not run on the UI thread.
	 */
	public static String downloadFile(String urlString)
	{
		HttpURLConnection connection = null;
		InputStream inputStream = null;

		try
		{
			connection = (HttpURLConnection) new URL(urlString).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(kTimeoutMillis);
			connection.setReadTimeout(kTimeoutMillis);

			int responseCode = connection.getResponseCode();
			if (responseCode < 200 || responseCode > 299)
			{
				DebugLog.e("Download of " + urlString + " failed with HTTP " + responseCode);
				return null;
			}

			inputStream = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = inputStream.read(buffer)) != -1)
			{
				body.write(buffer, 0, count);
			}

			// The whole body is held in memory before decoding.
			return new String(body.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			// Exception rather than IOException: a bad URL string or non-HTTP scheme also counts
			// as a failed download.
			DebugLog.e("Download of " + urlString + " failed: " + e.toString());
			return null;
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					// nothing left to do
				}
			}
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Keeps the digits and a leading "+", so "+44 (0)113-555 0100" becomes "+4401135550100".
	 * Null gives "".
	 */
	public static String cleanPhoneNumber(String phoneNumber)
	{
		if (phoneNumber == null)
		{
			return "";
		}

		String trimmed = phoneNumber.trim();
		StringBuilder cleaned = new StringBuilder();
		// Only a leading "+" is kept; elsewhere it is dropped, so "12+34" becomes "1234". "+abc"
		// gives "+".
		if (trimmed.startsWith("+"))
		{
			cleaned.append('+');
		}
		for (int i = 0; i < trimmed.length(); i++)
		{
			char c = trimmed.charAt(i);
			if (c >= '0' && c <= '9')
			{
				cleaned.append(c);
			}
		}

		return cleaned.toString();
	}
}
