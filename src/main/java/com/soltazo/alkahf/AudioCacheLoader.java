/*
 * Loads a saved cache map on a worker thread and reports the outcome by local broadcast. The file
 * is parsed in full before the map is handed to AudioCacheService, so a failed read registers
 * nothing. The broadcast action is the fixed prefix plus the result word.
 */
package com.soltazo.alkahf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder, registers the map under that name and
 * answers LOADED; a missing file answers FILE_NOT_FOUND and an unreadable one ERROR. Each answer
 * carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader
extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.soltazo.alkahf.extra.FILENAME");
		String result;
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.soltazo.alkahf.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.soltazo.alkahf.extra.FILENAME", filename);
		// MERGE_AND_DELETE plays no part here. It is only passed back, defaulting to false, for
		// whoever receives the broadcast.
		broadcast.putExtra("com.soltazo.alkahf.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.soltazo.alkahf.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
