/*
 * Saves a registered cache map on a worker thread while in the foreground, then reports the result
 * by local broadcast. The map is looked up in AudioCacheService by file name, so only a registered
 * map can be saved. workNotification is also used by AudioCacheUpdater.
 */
package com.soltazo.alkahf;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder and answers SAVED, or ERROR when no map is registered or the write fails. It is started
 * with startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheSaver
extends IntentService
{
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification shown by a cache service that works in the foreground, on the "audio_cache"
	 * channel that AudioCacheService creates.
	 */
	static Notification workNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// startForeground is called before any work, because a service started with
		// startForegroundService must call it soon after it starts.
		startForeground(NOTIFICATION_ID, workNotification(this));
		String filename = intent.getStringExtra("com.soltazo.alkahf.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if ( cache != null ) {
			try {
				cache.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {}
		}
		Intent broadcast = new Intent("com.soltazo.alkahf.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.soltazo.alkahf.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// Passing true also removes the notification.
		stopForeground(true);
	}
}
