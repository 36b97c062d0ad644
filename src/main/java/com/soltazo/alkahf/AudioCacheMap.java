/*
 * Keeps per-URI entries in an access-ordered LinkedHashMap, so reads count as use and trimming to
 * capacity removes the entry touched least recently. Every setter goes through entry(), so setting
 * a field of an unknown key adds it and may evict another. Accessors lock on the map itself, and
 * save and load share one binary layout.
 */
package com.soltazo.alkahf;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries keyed by URI, least recently used first. Past its capacity the eldest entry is
 * dropped and its file deleted, which deleteListener hears of. Every status set is told to
 * statusListener. The map saves itself to and loads itself from a file in the app's files folder.
 */
public class AudioCacheMap
{
	interface OnDeleteFinishedListener
	{
		void onDeleteFinished(String key, String pathname, boolean success);
	}

	/**
	 * Stands for "no map"; AudioCacheService replaces it with a fresh map.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * The folder that holds the downloaded files of every map; set by AudioCacheService.onCreate.
	 */
	private static String directory = "";

	AudioCacheManager.StatusListener statusListener;
	OnDeleteFinishedListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	/**
	 * Capacity is checked after each insertion. With capacity 0, as EMPTY uses, every new entry is
	 * evicted at once. A null deleteListener means deletions go unreported.
	 */
	AudioCacheMap(final int capacity, OnDeleteFinishedListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// The third argument, true, orders entries by access, so both get and put move a key to
		// the newest end.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if ( size() <= capacity ) {
					return false;
				}
				// The entry is dropped at once, while its file is deleted later by a background
				// task, whatever that task's outcome.
				deleteFile(eldest.getKey(), eldest.getValue().path);
				return true;
			}
		};
	}

	static void setDirectory(File folder)
	{
		directory = folder.getAbsolutePath();
	}

	private void deleteFile(final String key, final String path)
	{
		// An empty path, or a file that no longer exists, means there is nothing to delete and no
		// listener call.
		if ( path.length() > 0 && new File(path).exists() ) {
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public void onResult(boolean success)
				{
					// This runs on the main thread after the task ends, so deleteListener is read
					// at that point, not when the deletion began.
					if ( deleteListener != null ) {
						deleteListener.onDeleteFinished(key, path, success);
					}
				}
			}).execute(path);
		}
	}

	/**
	 * The entry for key, added when missing.
	 */
	private CacheItem entry(String key)
	{
		CacheItem item = items.get(key);
		if ( item == null ) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.flag;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A missing key yields a fresh item that is not stored, so changes made to it never reach
		// the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getPath(String key)
	{
		return getItem(key).path;
	}

	public synchronized void setPath(String key, String path)
	{
		entry(key).path = path;
	}

	public String getFileName(String key)
	{
		return new File(getPath(key)).getName();
	}

	public String getDirectory()
	{
		return directory;
	}

	/**
	 * A path in getDirectory() named after the key's last segment that no file holds yet.
	 */
	public String newPartialPath(String key)
	{
		// Example: a key whose last segment is track.mp3 gives track.mp3; if that file exists,
		// 1_track.mp3, then 2_track.mp3, and so on.
		String name = Uri.parse(key).getLastPathSegment();
		if ( name == null || name.length() == 0 ) {
			name = "audio";
		}
		File file = new File(getDirectory(), name);
		for ( int count = 1; file.exists(); count++ ) {
			file = new File(getDirectory(), count + "_" + name);
		}
		return file.getAbsolutePath();
	}

	public synchronized void setStatus(String key, CacheItem.ItemStatus status)
	{
		entry(key).status = status;
		if ( statusListener != null ) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setFlag(String key, boolean flag)
	{
		entry(key).flag = flag;
	}

	public synchronized void setProgress(String key, int progress)
	{
		entry(key).progress = progress;
	}

	public synchronized void setProgressStatus(String key, int progress, CacheItem.ItemStatus status)
	{
		entry(key).progress = progress;
		// Progress is stored before setStatus, so a listener called from setStatus already sees
		// the new progress through getItem.
		setStatus(key, status);
	}

	/**
	 * Copies every entry of other into this map; other's entries win.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		LinkedHashMap<String, CacheItem> copy;
		synchronized ( other ) {
			// The snapshot is taken under other's lock and the put is done under this map's lock,
			// so two locks are never held at once.
			copy = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized ( this ) {
			// putAll moves each copied key to the newest end in other's order, and it can evict
			// older entries of this map once capacity is passed.
			items.putAll(copy);
		}
	}

	/**
	 * Writes the entries, eldest first, to filename in the app's files folder.
	 */
	synchronized void save(Context context, String filename) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			// Layout: an int count, then for each entry the key, path and status name as modified
			// UTF-8, the flag and the progress. load reads the same order, so the two must change
			// together.
			out.writeInt(items.size());
			for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeUTF(item.status.name());
				out.writeBoolean(item.flag);
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a map written by save; a missing file throws FileNotFoundException.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		// The loaded map takes the default capacity and no delete listener. Entries past capacity
		// are evicted oldest first as they are read, and their files are deleted.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			// A count of zero or less gives an empty map. A file cut short throws EOFException,
			// which is an IOException.
			for ( int count = in.readInt(); count > 0; count-- ) {
				CacheItem item = map.entry(in.readUTF());
				item.path = in.readUTF();
				// valueOf throws IllegalArgumentException for an unknown status name. The catch
				// below turns it into an IOException, so callers deal with one failure type.
				item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
				item.flag = in.readBoolean();
				item.progress = in.readInt();
			}
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
		return map;
	}
}
