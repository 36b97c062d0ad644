/*
 * Declares what a bound client can do with the live audio cache: start downloads, read and change
 * per-key entries, and listen for status changes. Keys are the URIs that entries are stored under,
 * and a file path or name is derived from the entry of a key.
 */
package com.soltazo.alkahf;

import android.app.PendingIntent;

/**
 * What a bound client can do with the live audio cache. AudioCacheService implements it and hands
 * itself over through ServiceBinder.
 */
public interface AudioCacheManager
{
	/**
	 * Told of every status set on an item of the live cache.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.ItemStatus status);
	}

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	boolean downloadItem(String fromUri);
	boolean deleteItem(String filename);
	CacheItem getItem(String key);
	boolean hasEntry(String key);
	boolean isCached(String key);
	String getCachePath(String key);
	String getFileName(String key);
	String getCacheDirectory();
	void setItemStatus(String key, CacheItem.ItemStatus status);
	void setItemProgress(String key, int progress);
	void setItemProgressStatus(String key, int progress, CacheItem.ItemStatus status);
	void setItemFlag(String key, boolean value);
	void setStatusListener(StatusListener listener);
}
