/*
 * Keeps one live AudioCacheMap, the in-memory record of downloaded audio items, and drives the
 * helper services that load it, save it, update other cache files, and download files into it.
 * Requests arrive through onStartCommand or the bound AudioCacheManager methods. Helper results
 * come back as local broadcasts to four receivers registered in onCreate, and each outcome is sent
 * on under an AudioCache action. savingFilename and loadingFilename each hold one save or load in
 * progress. downloadCount and pendingDownloads count in-flight downloads; the foreground
 * notification stays up while any remain. The last one to finish saves the cache when
 * lastChangeTime is newer than lastSavedTime.
 */
package com.soltazo.alkahf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
extends Service
implements AudioCacheManager
{
	/**
	 * Name of the cache file the live cache belongs to; switchCache sets it. Receivers compare
	 * against it to decide whether a load or download concerns the live cache. While it is empty
	 * nothing matches it, and startSaver skips the save.
	 */
	String currentFilename = "";
	/**
	 * Assigned in onCreate; every broadcast helper and receiver registration uses it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Handles results of the AudioCacheSaver service. Only a result for savingFilename counts.
	 * Each outcome clears savingFilename so startSaver accepts that file again, then loads any
	 * filename left in pendingFilename.
	 */
	public class AudioCacheSaverReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( "com.soltazo.alkahf.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
				String filename = intent.getStringExtra("com.soltazo.alkahf.extra.FILENAME");
				// Comparing with savingFilename drops results of an earlier save that a later
				// startSaver call for another file replaced; before onCreate savingFilename is
				// null, which equals rejects.
				if ( filename != null && filename.equals(savingFilename) ) {
					// Makes hasUnsavedChanges false until the next status change after the save began.
					lastSavedTime = saveStartTime;
					Intent broadcast = new Intent();
					broadcast.setAction("com.soltazo.alkahf.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.soltazo.alkahf.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					// startSaver skips a filename equal to savingFilename, so without this reset
					// the same file could never be saved again.
					savingFilename = "";
					if ( pendingFilename != null && pendingFilename.length() > 0 ) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ( "com.soltazo.alkahf.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("com.soltazo.alkahf.extra.FILENAME");
				if ( filename != null && filename.equals(savingFilename) ) {
					broadcastCancelled(filename);
					savingFilename = "";
					if ( pendingFilename != null && pendingFilename.length() > 0 ) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ( "com.soltazo.alkahf.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("com.soltazo.alkahf.extra.FILENAME");
				if ( filename != null && filename.equals(savingFilename) ) {
					// Reports the failure with an empty FILE extra, since the saver's result
					// carries no message.
					broadcastError();
					savingFilename = "";
					if ( pendingFilename != null && pendingFilename.length() > 0 ) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of the AudioCacheLoader service. A plain load makes the loaded map live when
	 * it is for currentFilename. A load flagged MERGE_AND_DELETE folds the live cache into the map
	 * loaded from another file, adopts it under currentFilename and deletes the old file.
	 */
	public class AudioCacheLoaderReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( "com.soltazo.alkahf.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
				String filename = intent.getStringExtra("com.soltazo.alkahf.extra.FILENAME");
				// A result without a filename is ignored in both modes.
				if ( filename != null && filename.length() > 0 ) {
					if ( !intent.getBooleanExtra("com.soltazo.alkahf.extra.MERGE_AND_DELETE", false) ) {
						// A load of another file than the live one stays registered for a later
						// switchCache; it is answered only while it is the load in progress.
						if ( filename.equals(currentFilename) ) {
							// switchCache with mergeFromDefault true: if a map is registered under
							// filename, it absorbs the entries of the current live map and becomes
							// live; if none is registered, an empty map is registered and another
							// load starts.
							switchCache(filename, true);
							if ( filename.equals(pendingFilename) ) {
								pendingFilename = "";
							}
							// Marks the merged cache as unsaved so the next saveIfChanged writes
							// it under currentFilename.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						} else if ( filename.equals(loadingFilename) ) {
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					} else {
						boolean deleted = false;
						// Merging is only for a file other than the live one; a result naming the
						// live file changes nothing and broadcasts nothing.
						if ( filename.length() > 0 && !filename.equals(currentFilename) ) {
							// getCache returns null when no map is registered under filename; then
							// nothing is merged or deleted and no LOADED is sent.
							AudioCacheMap oldCache = getCache(filename);
							if ( oldCache != null ) {
								// The adopted map gets this service's listeners so its status
								// changes and deletions turn into broadcasts.
								oldCache.deleteListener = cacheDeleteListener;
								oldCache.statusListener = cacheStatusListener;
								// mergeFrom runs only when a distinct live map exists to copy
								// entries from.
								if ( oldCache != cache && cache != null ) {
									oldCache.mergeFrom(cache);
								}
								cache = oldCache;
								// Registered under the live name so later saves write it there;
								// registerCache ignores an empty currentFilename.
								registerCache(currentFilename, cache);
								File oldFile = getFileStreamPath(filename);
								String oldPath = oldFile.getAbsolutePath();
								if ( oldFile.exists() ) {
									// The old file is deleted in the background through
									// FileDeleteTask; ServiceDeleteCallback ignores the result, so
									// a failed delete goes unreported.
									new FileDeleteTask(new ServiceDeleteCallback(AudioCacheService.this, oldPath)).execute(oldPath);
								}
								// Records notfound_ plus the old filename in the service's
								// preferences as soon as the merge is done, without waiting for
								// the delete.
								markNotFound(AudioCacheService.this, filename);
								if ( filename.length() > 0 && cacheMaps != null ) {
									// Drops the old name so getCache no longer finds the adopted
									// map under it; it stays registered under currentFilename.
									cacheMaps.remove(filename);
								}
								deleted = true;
							}
						}
						if ( deleted ) {
							lastChangeTime = System.currentTimeMillis();
							// The LOADED broadcast names the merged-away file, not
							// currentFilename.
							broadcastLoaded(filename);
						}
					}
				}
			} else if ( "com.soltazo.alkahf.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("com.soltazo.alkahf.extra.FILENAME");
				// A cancel counts only for the load in progress; it ends the load and frees
				// loadingFilename.
				if ( filename != null && filename.equals(loadingFilename) ) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ( "com.soltazo.alkahf.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
				String filename = intent.getStringExtra("com.soltazo.alkahf.extra.FILENAME");
				// For a merge-and-delete load a missing file is only recorded through
				// markNotFound; no error is broadcast.
				if ( intent.getBooleanExtra("com.soltazo.alkahf.extra.MERGE_AND_DELETE", false) ) {
					markNotFound(AudioCacheService.this, filename);
				} else if ( filename != null && filename.equals(loadingFilename) ) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ( "com.soltazo.alkahf.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("com.soltazo.alkahf.extra.FILENAME");
				// Errors from merge-and-delete loads are ignored entirely.
				if ( !intent.getBooleanExtra("com.soltazo.alkahf.extra.MERGE_AND_DELETE", false) ) {
					if ( filename != null && filename.equals(loadingFilename) ) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. An event counts when its AUDIO_CACHE_FILENAME is
	 * currentFilename or the live cache already holds the URI; others return early. The exception
	 * is DOWNLOADED for another cache file, which is handed to the AudioCacheUpdater service. The
	 * action tests are separate ifs, but an intent matches at most one.
	 */
	public class FileDownloaderReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cachedFilename = intent.getStringExtra("com.soltazo.alkahf.extra.AUDIO_CACHE_FILENAME");
			// download puts currentFilename into AUDIO_CACHE_FILENAME, so true here means the
			// download was started for the live cache file.
			boolean current = cachedFilename != null && cachedFilename.equals(currentFilename);
			if ( "com.soltazo.alkahf.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
				String fromUri = intent.getStringExtra("com.soltazo.alkahf.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( !current && !cache.contains(fromUri) ) {
						return;
					}
					String toFilename = intent.getStringExtra("com.soltazo.alkahf.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
					// Adds the URI to the counted set so the matching end event lowers
					// downloadCount. download usually added it already, and the set ignores the
					// duplicate.
					addPending(fromUri);
					Intent broadcast = new Intent();
					broadcast.setAction("com.soltazo.alkahf.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.soltazo.alkahf.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.soltazo.alkahf.extra.TO_PATH", toFilename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			if ( "com.soltazo.alkahf.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
				String fromUri = intent.getStringExtra("com.soltazo.alkahf.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( current || cache.contains(fromUri) ) {
						String toFilename = intent.getStringExtra("com.soltazo.alkahf.extra.TO_PATH");
						// Sets the flag that deleteItem clears after removing the file, and marks
						// the item DOWNLOADED.
						cache.setFlag(fromUri, true);
						cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
						// The caller's PendingIntent fires once the file is complete; a cancelled
						// PendingIntent is silently skipped.
						if ( intent.getBooleanExtra("com.soltazo.alkahf.extra.AUTOPLAY", false) ) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.soltazo.alkahf.extra.AUTOPLAY_INTENT");
							if ( pendingIntent != null ) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}
						// Computed before the URI is removed below, because isPending reads the
						// same set.
						boolean wasCounted = current || isPending(fromUri);
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(fromUri);
							if ( pendingDownloads.isEmpty() ) {
								// The set is nulled when empty; isPending and addPending both
								// handle null.
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toFilename);
						// Only counted downloads lower the count. Example: two downloads raise it
						// to 2; the first DOWNLOADED takes it to 1, and the second to 0, which
						// saves the cache if changed and drops the foreground notification.
						if ( wasCounted ) {
							downloadCount--;
							if ( downloadCount <= 0 ) {
								downloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For a download made for another cache file, the AudioCacheUpdater service
					// writes KEY and PATH into that file, and its reply reaches
					// AudioCacheUpdaterReceiver. If the live cache also holds the URI, both
					// branches run.
					if ( !current ) {
						String toFilename = intent.getStringExtra("com.soltazo.alkahf.extra.TO_PATH");
						if ( cachedFilename != null && cachedFilename.length() > 0 &&
							 fromUri != null && fromUri.length() > 0 &&
							 toFilename != null && toFilename.length() > 0) {
							Intent updater = new Intent("com.soltazo.alkahf.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if ( intent != null ) {
								// Copying the original extras first carries AUTOPLAY and
								// AUTOPLAY_INTENT along; the puts after it set KEY, PATH and the
								// cache filename.
								updater.putExtras(intent.getExtras());
							}
							updater.putExtra("com.soltazo.alkahf.extra.AUDIO_CACHE_FILENAME", cachedFilename);
							updater.putExtra("com.soltazo.alkahf.extra.KEY", fromUri);
							updater.putExtra("com.soltazo.alkahf.extra.PATH", toFilename);
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			}
			if ( "com.soltazo.alkahf.FileDownloader.broadcast.PROGRESS".equals(action) ) {
				String fromUri = intent.getStringExtra("com.soltazo.alkahf.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( !current && !cache.contains(fromUri) ) {
						return;
					}
					long partial = intent.getLongExtra("com.soltazo.alkahf.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.soltazo.alkahf.extra.TOTAL_BYTES", 0);
					String toFilename = intent.getStringExtra("com.soltazo.alkahf.extra.TO_PATH");
					String displayFilename = "";
					if ( toFilename != null ) {
						// Shows only the last path segment, trying '/' and then '\\':
						// "dir/track.mp3" gives "track.mp3", a name without a separator is shown
						// whole, and a null path shows "".
						int lastSlash = toFilename.lastIndexOf('/');
						if ( lastSlash < 0 ) {
							lastSlash = toFilename.lastIndexOf('\\');
						}
						if ( lastSlash >= 0 ) {
							displayFilename = toFilename.substring(lastSlash + 1);
						} else {
							displayFilename = toFilename;
						}
					}
					Notification notification = getNotificationBuilder()
						.setContentText(displayFilename)
						.setProgress((int) total, (int) partial, false)
						.build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ( "com.soltazo.alkahf.FileDownloader.broadcast.CANCELLED".equals(action) ) {
				String fromUri = intent.getStringExtra("com.soltazo.alkahf.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( !current && !cache.contains(fromUri) ) {
						return;
					}
					cache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
					// A cancelled download releases its count entry the same way a finished one
					// does, but broadcasts nothing.
					boolean wasCounted = current || isPending(fromUri);
					if ( wasCounted ) {
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(fromUri);
							if ( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}
						downloadCount--;
						if ( downloadCount <= 0 ) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ( "com.soltazo.alkahf.FileDownloader.broadcast.ERROR".equals(action) ) {
				String fromUri = intent.getStringExtra("com.soltazo.alkahf.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( !current && !cache.contains(fromUri) ) {
						return;
					}
					cache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
					// A downloader message is forwarded in the FILE extra of the AudioCache ERROR
					// broadcast; without one, broadcastError sends an empty FILE.
					String errorMessage = intent.getStringExtra("com.soltazo.alkahf.extra.ERROR_MESSAGE");
					if ( errorMessage != null && errorMessage.length() > 0 ) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.soltazo.alkahf.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.soltazo.alkahf.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
					boolean wasCounted = current || isPending(fromUri);
					if ( wasCounted ) {
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(fromUri);
							if ( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}
						downloadCount--;
						if ( downloadCount <= 0 ) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles replies from the AudioCacheUpdater service, which writes downloads into non-live
	 * cache files. SAVED fires any autoplay intent and broadcasts DOWNLOADED whether or not the
	 * URI is counted; only a URI in pendingDownloads lowers downloadCount.
	 */
	public class AudioCacheUpdaterReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( "com.soltazo.alkahf.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
				String fromUri = intent.getStringExtra("com.soltazo.alkahf.extra.KEY");
				if ( fromUri != null && fromUri.length() > 0 ) {
					String toFilename = intent.getStringExtra("com.soltazo.alkahf.extra.PATH");
					if ( intent.getBooleanExtra("com.soltazo.alkahf.extra.AUTOPLAY", false) ) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.soltazo.alkahf.extra.AUTOPLAY_INTENT");
						if ( pendingIntent != null ) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					if ( isPending(fromUri) ) {
						// isPending being true guarantees pendingDownloads is non-null here.
						pendingDownloads.remove(fromUri);
						if ( pendingDownloads.isEmpty() ) {
							pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toFilename);
						downloadCount--;
						if ( downloadCount <= 0 ) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toFilename);
					}
				}
			} else if ( "com.soltazo.alkahf.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
				String fromUri = intent.getStringExtra("com.soltazo.alkahf.extra.KEY");
				// Cancel and error replies only release a counted download; they broadcast
				// nothing.
				if ( fromUri != null && fromUri.length() > 0 && isPending(fromUri) ) {
					if ( pendingDownloads != null ) {
						pendingDownloads.remove(fromUri);
						if ( pendingDownloads.isEmpty() ) {
							pendingDownloads = null;
						}
					}
					downloadCount--;
					if ( downloadCount <= 0 ) {
						downloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ( "com.soltazo.alkahf.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
				String fromUri = intent.getStringExtra("com.soltazo.alkahf.extra.KEY");
				if ( fromUri != null && fromUri.length() > 0 && isPending(fromUri) ) {
					if ( pendingDownloads != null ) {
						pendingDownloads.remove(fromUri);
						if ( pendingDownloads.isEmpty() ) {
							pendingDownloads = null;
						}
					}
					downloadCount--;
					if ( downloadCount <= 0 ) {
						downloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * File the saver service is writing; set by startSaver, cleared by every saver result, "" once
	 * onCreate has run.
	 */
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * File the loader service is reading; startLoader refuses a second load of the same name until
	 * a result clears it.
	 */
	private String loadingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Filename still to load; startLoader clears it when it starts that file, and each saver
	 * result hands it to startLoader.
	 */
	private String pendingFilename = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs whose downloads are counted in downloadCount; null when empty, and every remover nulls
	 * it once it empties.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Raised once per non-duplicate download call. Lowered when a counted download finishes, is
	 * cancelled or fails, or when the call starts no download.
	 */
	private int downloadCount;
	/**
	 * lastChangeTime, lastSavedTime and saveStartTime together decide hasUnsavedChanges. Example:
	 * a change at 100, a save starting at 150, another change at 170; once saved, lastSavedTime is
	 * 150, which is below 170, so the cache still counts as unsaved.
	 */
	private long lastChangeTime;
	private long lastSavedTime;
	private long saveStartTime;
	/**
	 * Outside listener set through setStatusListener; cacheStatusListener calls it after
	 * broadcasting.
	 */
	private AudioCacheManager.StatusListener statusListener;
	/**
	 * Given to every map the service creates or adopts; a finished delete becomes a DELETED
	 * broadcast, and a failed one becomes an error carrying the unable_to_delete_file text.
	 */
	private AudioCacheMap.OnDeleteFinishedListener cacheDeleteListener = new AudioCacheMap.OnDeleteFinishedListener() {
		@Override
		public void onDeleteFinished(String key, String pathname, boolean success)
		{
			if ( success ) {
				broadcastDeleted(key, pathname);
			} else {
				broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, pathname));
			}
		}
	};
	/**
	 * Created with the instance, before onCreate; onCreate attaches cacheStatusListener to it.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
	/**
	 * Each status change marks the cache unsaved by moving lastChangeTime. It then broadcasts
	 * STATUS_CHANGE with the status name and key before passing the change on to statusListener.
	 */
	private AudioCacheManager.StatusListener cacheStatusListener = new AudioCacheManager.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.ItemStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction("com.soltazo.alkahf.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.soltazo.alkahf.extra.STATUS", status.name());
			broadcast.putExtra("com.soltazo.alkahf.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcast);
			if ( statusListener != null ) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Each call raises the count; a repeated startForeground with the same id replaces the shown
	 * notification.
	 */
	private void showForegroundNotification(Notification notification)
	{
		downloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Undoes showForegroundNotification for a download call that starts no download. The last one
	 * out saves the cache if changed and removes the foreground notification.
	 */
	private void hideForegroundNotification()
	{
		downloadCount--;
		if ( downloadCount <= 0 ) {
			downloadCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Process-wide registry of maps keyed by cache filename, created lazily as a ConcurrentHashMap
	 * and reachable through the public static registerCache and getCache.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Ignores a null or empty filename; a null cache removes the entry instead of storing it.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if ( filename != null && filename.length() > 0 ) {
			if ( cacheMaps == null ) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if ( cacheMaps != null ) {
				if ( cache != null ) {
					cacheMaps.put(filename, cache);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Writes notfound_ plus the filename as true in the private AudioCacheService preferences;
	 * apply commits in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if ( filename != null && filename.length() > 0 ) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if ( prefsEditor != null ) {
					prefsEditor.putBoolean("notfound_" + filename, true);
					prefsEditor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map first so getCache(filename) returns it while the save runs. A repeat
	 * request for the file already being saved is dropped. A request for a different file takes
	 * over savingFilename, so the earlier save's result is then ignored.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		if ( filename != null && filename.length() > 0 &&
			 cache != null ) {
			if ( !filename.equals(savingFilename) ) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, cache);
				intent.putExtra("com.soltazo.alkahf.extra.FILENAME", filename);
				savingFilename = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or for an unknown name.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		AudioCacheMap result = null;
		if ( filename != null && filename.length() > 0 ) {
			if ( cacheMaps != null ) {
				result = cacheMaps.get(filename);
			}
		}
		return result;
	}

	/**
	 * Saves cache to disk, if cache has changed. 
	 */
	private void saveIfChanged()
	{
		if ( hasUnsavedChanges() ) {
			// startSaver does nothing while currentFilename is empty, so changes made before the
			// first switchCache are not saved here.
			startSaver(currentFilename, cache);
		}
	}

	private void broadcastAlreadyInCache(String key, String pathname)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.soltazo.alkahf.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.soltazo.alkahf.extra.FROM_URI", key);
		broadcast.putExtra("com.soltazo.alkahf.extra.TO_PATH", pathname);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns true if cache has changes that need to be saved to disk.
	 * @return True if there are unsaved changes
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSavedTime;
	}

	/**
	 * One builder is reused for every notification, so text or progress set by one caller stays on
	 * it for the next build until overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if ( notificationBuilder == null ) {
			// The "audio_cache" channel is created in onCreate on Android O and later.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPending(String fromUri)
	{
		if ( pendingDownloads == null ) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Saves the live map under the given name, whichever file that map came from.
	 */
	final void startSave(String filename)
	{
		startSaver(filename, cache);
	}

	public final void setItemProgress(String key, int progress)
	{
		if ( cache != null ) {
			cache.setProgress(key, progress);
		}
	}

	public final void setItemProgressStatus(String key, int progress, CacheItem.ItemStatus status)
	{
		if ( cache != null ) {
			cache.setProgressStatus(key, progress, status);
		}
	}

	public final void setItemStatus(String key, CacheItem.ItemStatus status)
	{
		if ( cache != null ) {
			cache.setStatus(key, status);
		}
	}

	public final void setStatusListener(AudioCacheManager.StatusListener listener)
	{
		statusListener = listener;
	}

	final void broadcastDownloaded(String fromUri, String toFilename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.soltazo.alkahf.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.soltazo.alkahf.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.soltazo.alkahf.extra.TO_PATH", toFilename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Either way currentFilename becomes filename. With no registered map, an empty one replaces
	 * the live map without merging, is registered, and a load starts. A registered map takes the
	 * service's listeners and can absorb the live map first.
	 */
	final void switchCache(String filename, boolean mergeFromDefault)
	{
		AudioCacheMap newCache = getCache(filename);
		if ( newCache == null ) {
			cache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
			cache.statusListener = cacheStatusListener;
			registerCache(filename, cache);
			startLoader(filename);
		} else {
			newCache.deleteListener = cacheDeleteListener;
			newCache.statusListener = cacheStatusListener;
			if ( mergeFromDefault ) {
				if ( cache != null && newCache != cache ) {
					newCache.mergeFrom(cache);
				}
			}
			cache = newCache;
		}
		currentFilename = filename;
	}

	/**
	 * Returns true when the URI is already pending, already cached on disk, or its download has
	 * started; false for no cache, an empty URI, or no connection.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A duplicate request returns before showForegroundNotification, so one URI never raises
		// downloadCount twice.
		if ( isPending(fromUri) ) {
			return true;
		}
		// Enters the foreground and raises downloadCount before any validation; a call that starts
		// no download undoes both.
		Notification notification = getNotificationBuilder().setContentText("").build();
		showForegroundNotification(notification);
		if ( cache == null ||
			 fromUri == null || fromUri.length() == 0 ) {
			hideForegroundNotification();
			return false;
		}
		// A cached item whose file still exists is reported READY and ALREADY_IN_CACHE; if the
		// file is gone, the item is downloaded again.
		if ( !overwrite && cache.isCached(fromUri) ) {
			String toPath = cache.getPath(fromUri);
			File file = new File(toPath);
			if ( file.exists() ) {
				cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				hideForegroundNotification();
				return true;
			}
		}
		// ConnectionUtil relies on the context given to it in onCreate.
		if ( !ConnectionUtil.isConnected() ) {
			hideForegroundNotification();
			return false;
		}
		cache.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);
		File directory = new File(cache.getDirectory());
		directory.mkdirs();
		// A fresh partial path is stored as the item's path before the start, so getPath returns
		// it while the download runs.
		String partialPath = cache.newPartialPath(fromUri);
		cache.setPath(fromUri, partialPath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.soltazo.alkahf.extra.FROM_URI", fromUri);
		intent.putExtra("com.soltazo.alkahf.extra.TO_PATH", cache.getPath(fromUri));
		intent.putExtra("com.soltazo.alkahf.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.soltazo.alkahf.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.soltazo.alkahf.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.soltazo.alkahf.extra.TIMESTAMP", System.currentTimeMillis());
		if ( autoplayIntent != null ) {
			intent.putExtra("com.soltazo.alkahf.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		// The downloader always receives OVERWRITE false; the overwrite argument only decides
		// whether the already-cached shortcut above is taken.
		intent.putExtra("com.soltazo.alkahf.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		// Responses typed text/html are listed as unacceptable for the downloader.
		intent.putStringArrayListExtra("com.soltazo.alkahf.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);
		// Added after the service start; the DOWNLOADING event adds the same URI again, which the
		// set ignores.
		addPending(fromUri);
		return true;
	}

	public final String getCacheDirectory()
	{
		String result = "";
		if ( cache != null ) {
			result = cache.getDirectory();
		}
		return result;
	}

	/**
	 * Ignores an empty name and the file already loading; the result arrives at
	 * AudioCacheLoaderReceiver, which clears loadingFilename.
	 */
	final void startLoader(String filename)
	{
		if ( filename != null && filename.length() > 0 ) {
			if ( !filename.equals(loadingFilename) ) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.soltazo.alkahf.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				if ( filename.equals(pendingFilename) ) {
					pendingFilename = "";
				}
			}
		}
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.soltazo.alkahf.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.soltazo.alkahf.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.soltazo.alkahf.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	public final void setItemFlag(String key, boolean value)
	{
		if ( cache != null ) {
			cache.setFlag(key, value);
		}
	}

	/**
	 * A generic error with an empty FILE extra and no ERROR_MESSAGE.
	 */
	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.soltazo.alkahf.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.soltazo.alkahf.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Unlike the downloader path, which puts its message in FILE, this one sends the message as
	 * ERROR_MESSAGE and the key as FILE.
	 */
	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.soltazo.alkahf.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.soltazo.alkahf.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("com.soltazo.alkahf.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcast);
	}

	final boolean isPending(String filename)
	{
		return ( pendingDownloads != null &&
				 filename != null &&
				 pendingDownloads.contains(filename) );
	}

	public final boolean downloadItem(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns false and does nothing when there is no cache, the key is empty, there is no
	 * connection, or the item is not cached. Otherwise it returns true at once, and the outcome of
	 * a real delete arrives later through the callback.
	 */
	public final boolean deleteItem(final String filename)
	{
		if ( cache == null ||
			 filename == null || filename.length() == 0 ||
			 !ConnectionUtil.isConnected() ||
             !cache.isCached(filename) ) {
            return false;
		}
		final String path = cache.getPath(filename);
        if ( path == null || path.length() == 0 ) {
        	// An item with no path has no file to remove, so it counts as done.
        	return true;
        }
        File file = new File(path);
        // A file already gone resets the item right away: the flag is cleared and the status set
        // to READY, with no DELETED broadcast.
        if ( !file.exists() ) {
            cache.setFlag(filename, false);
    		cache.setStatus(filename, CacheItem.ItemStatus.READY);
            return true;
        }
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
			@Override
			public void onResult(boolean success)
			{
		        // On success the item is reset and DELETED sent; on failure only an error naming
		        // the path is sent and the item stays as it was.
		        if ( success ) {
		            cache.setFlag(filename, false);
		    		cache.setStatus(filename, CacheItem.ItemStatus.READY);
					broadcastDeleted(filename, path);
				} else {
					broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
				}
			}
        }).execute(path);
		return true;
	}

	/**
	 * Returns CacheItem.empty() once onDestroy has nulled the cache.
	 */
	public final CacheItem getItem(String key)
	{
		CacheItem result;
		if ( cache != null ) {
			result = cache.getItem(key);
		} else {
			result = CacheItem.empty();
		}
		return result;
	}

	public final boolean hasEntry(String key)
	{
		boolean result = false;
		if ( cache != null ) {
			result = cache.contains(key);
		}
		return result;
	}

	public final boolean isCached(String key)
	{
		boolean result = false;
		if ( cache != null ) {
			result = cache.isCached(key);
		}
		return result;
	}

	public final String getCachePath(String key)
	{
		String result = "";
		if ( cache != null ) {
			result = cache.getPath(key);
		}
		return result;
	}

	public final String getFileName(String key)
	{
		String result = "";
		if ( cache != null ) {
			result = cache.getFileName(key);
		}
		return result;
	}

	final void broadcastLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.soltazo.alkahf.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.soltazo.alkahf.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.soltazo.alkahf.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.soltazo.alkahf.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

	@Override
	public void onCreate()
	{
		// Order matters: the cache directory is set before any map is used, broadcastManager
		// before the receivers are registered, and the channel before any notification is posted.
		super.onCreate();
		ConnectionUtil.setContext(getApplicationContext());
		// A static setting, so every AudioCacheMap stores files under audio_cache in the app's
		// files directory.
		AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache"));
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Low importance, hidden on the lock screen, with no badge, lights or vibration.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
        // The field initializer already made a map; it is replaced only if null or the shared
        // EMPTY map.
        if ( cache == null ||
        	 cache == AudioCacheMap.EMPTY ) {
			cache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
		}
		cache.statusListener = cacheStatusListener;
        // The null checks keep each receiver from being registered twice.
        if ( downloaderReceiver == null ) {
    		IntentFilter receiverFilter = new IntentFilter("com.soltazo.alkahf.FileDownloader.broadcast.DOWNLOADED");
    		receiverFilter.addAction("com.soltazo.alkahf.FileDownloader.broadcast.DOWNLOADING");
    		receiverFilter.addAction("com.soltazo.alkahf.FileDownloader.broadcast.PROGRESS");
    		receiverFilter.addAction("com.soltazo.alkahf.FileDownloader.broadcast.CANCELLED");
    		receiverFilter.addAction("com.soltazo.alkahf.FileDownloader.broadcast.ERROR");
    		receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		downloaderReceiver = new FileDownloaderReceiver();
    		if ( downloaderReceiver != null ) {
                broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
    		}
		}
        if ( saverReceiver == null ) {
    		IntentFilter receiverFilter = new IntentFilter("com.soltazo.alkahf.AudioCacheSaver.broadcast.SAVED");
    		receiverFilter.addAction("com.soltazo.alkahf.AudioCacheSaver.broadcast.CANCELLED");
    		receiverFilter.addAction("com.soltazo.alkahf.AudioCacheSaver.broadcast.ERROR");
    		receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		saverReceiver = new AudioCacheSaverReceiver();
    		if ( saverReceiver != null ) {
                broadcastManager.registerReceiver(saverReceiver, receiverFilter);
                // Until this runs savingFilename is null; the equals comparisons against it treat
                // null as no match.
                savingFilename = "";
    		}
		}
        if ( loaderReceiver == null ) {
    		IntentFilter receiverFilter = new IntentFilter("com.soltazo.alkahf.AudioCacheLoader.broadcast.LOADED");
    		receiverFilter.addAction("com.soltazo.alkahf.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    		receiverFilter.addAction("com.soltazo.alkahf.AudioCacheLoader.broadcast.CANCELLED");
    		receiverFilter.addAction("com.soltazo.alkahf.AudioCacheLoader.broadcast.ERROR");
    		receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		loaderReceiver = new AudioCacheLoaderReceiver();
    		if ( loaderReceiver != null ) {
                broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
                loadingFilename = "";
    		}
		}
        if ( updaterReceiver == null ) {
    		IntentFilter receiverFilter = new IntentFilter("com.soltazo.alkahf.AudioCacheUpdater.broadcast.SAVED");
    		receiverFilter.addAction("com.soltazo.alkahf.AudioCacheUpdater.broadcast.CANCELLED");
    		receiverFilter.addAction("com.soltazo.alkahf.AudioCacheUpdater.broadcast.ERROR");
    		receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		updaterReceiver = new AudioCacheUpdaterReceiver();
    		if ( updaterReceiver != null ) {
                broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
    		}
		}
	}

	@Override
	public void onDestroy()
	{
        // Receivers are unregistered first, so no helper result arrives after the map's listeners
        // are detached below.
        if ( downloaderReceiver != null ) {
    		broadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
		}
        if ( saverReceiver != null ) {
    		broadcastManager.unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		savingFilename = "";
		}
        if ( loaderReceiver != null ) {
    		broadcastManager.unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loadingFilename = "";
		}
        if ( updaterReceiver != null ) {
    		broadcastManager.unregisterReceiver(updaterReceiver);
    		updaterReceiver = null;
		}
		// Runs while cache is still set; startSaver registers the map in the static cacheMaps,
		// which outlives this instance.
		saveIfChanged();
		if ( cache != null ) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// After this, the public accessors fall back to their empty results.
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action. START does nothing beyond bringing the service up; an unknown
		// action is ignored too.
		String action = intent.getAction();
		if ( action.equals("com.soltazo.alkahf.AudioCache.action.START") ) {
		} else if ( action.equals("com.soltazo.alkahf.AudioCache.action.SAVE_CACHE") ) {
			String filename = intent.getStringExtra("com.soltazo.alkahf.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE without a filename use currentFilename; if that is empty
			// as well, startSave and startLoader do nothing.
			if ( filename == null || filename.length() == 0 ) {
				if ( currentFilename != null && currentFilename.length() > 0 ) {
					filename = currentFilename;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.soltazo.alkahf.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED the save runs even when nothing changed.
			if ( !onlyIfChanged || hasUnsavedChanges() ) {
				startSave(filename);
			}
		} else if ( action.equals("com.soltazo.alkahf.AudioCache.action.LOAD_CACHE") ) {
			String filename = intent.getStringExtra("com.soltazo.alkahf.extra.FILENAME");
			if ( filename == null || filename.length() == 0 ) {
				if ( currentFilename != null && currentFilename.length() > 0 ) {
					filename = currentFilename;
				}
			}
			startLoader(filename);
		} else if ( action.equals("com.soltazo.alkahf.AudioCache.action.SET_ITEM") ) {
			String fromUri = intent.getStringExtra("com.soltazo.alkahf.extra.FROM_URI");
			String status = intent.getStringExtra("com.soltazo.alkahf.extra.STATUS");
			// STATUS must be the exact name of an ItemStatus constant; valueOf throws for any
			// other name.
			setItemStatus(fromUri, CacheItem.ItemStatus.valueOf(status));
		} else if ( action.equals("com.soltazo.alkahf.AudioCache.action.DOWNLOAD") ) {
			String fromUri = intent.getStringExtra("com.soltazo.alkahf.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.soltazo.alkahf.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.soltazo.alkahf.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.soltazo.alkahf.extra.AUTOPLAY_INTENT");
			// The result of download is not reported back to the sender of the intent.
			download(fromUri, overwrite, autoplay, pendingIntent);
		} else if ( action.equals("com.soltazo.alkahf.AudioCache.action.DELETE") ) {
			String fromUri = intent.getStringExtra("com.soltazo.alkahf.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// START_NOT_STICKY: if the process is killed, the service is not restarted to redeliver
		// these commands.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
}
