/*
 * A mutable record with public fields and no locking of its own. A new item starts with an empty
 * path, READY, not flagged and at progress 0.
 */
package com.soltazo.alkahf;

/**
 * One entry of an AudioCacheMap: where its file is, what is happening to it, whether the file is in
 * the cache (flag) and how far its download has come.
 */
public class CacheItem
{
	public enum ItemStatus
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String path = "";
	public ItemStatus status = ItemStatus.READY;
	public boolean flag;
	public int progress;

	/**
	 * An item with no path, READY and not cached; the answer for a key with no entry.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
