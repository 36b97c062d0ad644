/*
 * Keeps one static context and asks the connectivity service afresh on every call.
 */
package com.soltazo.alkahf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connected network. AudioCacheService hands it the application
 * context in onCreate.
 */
final class ConnectionUtil
{
	private static Context context;

	static void setContext(Context applicationContext)
	{
		context = applicationContext;
	}

	static boolean isConnected()
	{
		// setContext must have been called first; while context is still null this line throws
		// NullPointerException.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
