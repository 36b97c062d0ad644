/*
 * Marks a key as downloaded in a cache file other than the live one, on a worker thread while in
 * the foreground. It takes the map registered under the file name, else loads the file, else
 * starts an empty map. It then sets the entry and writes the whole map back. Any other action does
 * nothing beyond the foreground start and stop.
 */
package com.soltazo.alkahf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the live one: SET_DOWNLOADED sets
 * PATH, the flag and DOWNLOADED for KEY in the map of AUDIO_CACHE_FILENAME, saves that file and
 * answers SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. It is started with
 * startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheUpdater
extends IntentService
{
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
		if ( "com.soltazo.alkahf.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) ) {
			String filename = intent.getStringExtra("com.soltazo.alkahf.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.soltazo.alkahf.extra.KEY");
			String path = intent.getStringExtra("com.soltazo.alkahf.extra.PATH");
			// The answer starts as ERROR and becomes SAVED only after the save succeeds. Any
			// IOException leaves the error answer, carrying only KEY.
			Intent broadcast = new Intent("com.soltazo.alkahf.AudioCacheUpdater.broadcast.ERROR");
			try {
				// A map registered under the name is the one later saves write, so it is updated
				// rather than the file alone.
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if ( cache == null ) {
					try {
						cache = AudioCacheMap.load(this, filename);
					} catch (FileNotFoundException e) {
						// A missing file is not an error: the key becomes the first entry of a new
						// map, and the save below creates the file.
						cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					}
				}
				cache.setPath(key, path);
				cache.setFlag(key, true);
				// setPath and setFlag create the entry when it is missing. setStatus also tells
				// statusListener, which a loaded or new map leaves null.
				cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
				cache.save(this, filename);
				broadcast.setAction("com.soltazo.alkahf.AudioCacheUpdater.broadcast.SAVED");
				broadcast.putExtra("com.soltazo.alkahf.extra.PATH", path);
				broadcast.putExtra("com.soltazo.alkahf.extra.AUTOPLAY", intent.getBooleanExtra("com.soltazo.alkahf.extra.AUTOPLAY", false));
				broadcast.putExtra("com.soltazo.alkahf.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.soltazo.alkahf.extra.AUTOPLAY_INTENT"));
			} catch (IOException e) {}
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.soltazo.alkahf.extra.KEY", key);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		}
		stopForeground(true);
	}
}
