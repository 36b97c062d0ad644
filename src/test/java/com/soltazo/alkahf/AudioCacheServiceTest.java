/*
 * Tests AudioCacheService from outside: the manifest entries and notification channel, the
 * SET_ITEM, SAVE_CACHE, LOAD_CACHE and DELETE start actions, the interface a bound client sees,
 * and eviction when the map is full. Most tests start the service, call record for a broadcast
 * before acting so that no broadcast is missed, and feed intents built with cacheAction straight
 * to onStartCommand. Saving and loading run in separate services, AudioCacheSaver and
 * AudioCacheLoader, so a test runs the one that was started next before it checks files or
 * broadcasts.
 */
package com.soltazo.alkahf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioCacheServiceTest extends HostTest {
    /**
     * Every broadcast action is this prefix plus the event name, for example BROADCAST + "SAVED".
     */
    private static final String BROADCAST = "com.soltazo.alkahf.AudioCache.broadcast.";

    /**
     * createNewFile returns false if the file already exists, so the assertion fails a test that
     * reuses a name.
     */
    private File audioFile(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        assertTrue(file.createNewFile());
        return file;
    }

    /** Writes a cache file with one cached entry, as a saved cache holds it. */
    private void writeCacheFile(String filename, String key) throws IOException {
        // The audio file is named after the cache file, so writeCacheFile("b.cache", key) also
        // creates b.cache.mp3 in the files directory.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setPath(key, audioFile(filename + ".mp3").getPath());
        map.setFlag(key, true);
        map.save(app, filename);
    }

    @Test
    public void startsAsTheManifestDeclares() {
        // resolveService returns null unless the manifest declares a service whose filter matches
        // this action, so both checks fail if a manifest entry is removed.
        Intent start = new Intent("com.soltazo.alkahf.AudioCache.action.START", null, app, AudioCacheService.class);
        assertNotNull(app.getPackageManager().resolveService(start, 0));
        assertNotNull(app.getPackageManager().resolveService(
                PlaylistManager.createLoadIntent(app, "a"), 0));
        // Starting the service creates the "audio_cache" channel, and its user-visible name is
        // checked here.
        startCacheService();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio downloads", notifications.getNotificationChannel("audio_cache").getName());
    }

    @Test
    public void setItemIntentSetsTheStatus() {
        AudioCacheService service = startCacheService();
        // The status extra holds the enum constant's name, so "CANCELLED" becomes
        // CacheItem.ItemStatus.CANCELLED; the last two arguments are flags 0 and start id 2.
        service.onStartCommand(cacheAction("SET_ITEM").putExtra(EXTRA + "FROM_URI", "http://h/1.mp3")
                .putExtra(EXTRA + "STATUS", "CANCELLED"), 0, 2);
        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem("http://h/1.mp3").status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsAndSetsItems() {
        AudioCacheService service = startCacheService();
        // onBind returns a ServiceBinder whose service is assigned to AudioCacheManager, which
        // shows that the bound client works through that interface rather than through the service
        // class.
        AudioCacheManager manager = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<>();
        manager.setStatusListener(new AudioCacheManager.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.ItemStatus status) {
                heard.add(key + " " + status);
            }
        });
        List<Intent> changes = record(BROADCAST + "STATUS_CHANGE");
        // Only the status change reaches the listener and the STATUS_CHANGE broadcast; setting the
        // flag adds nothing to heard, which is why it holds exactly "[k DOWNLOADING]" after idle.
        manager.setItemProgressStatus("k", 40, CacheItem.ItemStatus.DOWNLOADING);
        manager.setItemFlag("k", true);
        idle();
        assertEquals("[k DOWNLOADING]", heard.toString());
        assertEquals("DOWNLOADING", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", changes.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals(40, manager.getItem("k").progress);
        // The flag set above is what makes isCached true; a key that was never set has neither an
        // entry nor the flag.
        assertTrue(manager.hasEntry("k") && manager.isCached("k"));
        assertFalse(manager.hasEntry("other") || manager.isCached("other"));
        assertEquals(new File(app.getFilesDir(), "audio_cache").getPath(), manager.getCacheDirectory());
    }

    @Test
    public void saveCacheWritesTheFile() throws IOException {
        AudioCacheService service = startCacheService();
        List<Intent> saved = record(BROADCAST + "SAVED");
        // Changing a status marks the cache as changed, so the ONLY_IF_CHANGED save below goes
        // ahead, unlike in saveOnlyIfChangedSkipsAnUnchangedCache.
        service.setItemStatus("http://h/1.mp3", CacheItem.ItemStatus.QUEUED);
        service.onStartCommand(cacheAction("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "a.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        // The file is written by AudioCacheSaver, which runs in the foreground with a nonzero
        // notification id and leaves the foreground when it is done.
        AudioCacheSaver saver = runNext(AudioCacheSaver.class);
        assertTrue(shadowOf(saver).getLastForegroundNotificationId() != 0 && shadowOf(saver).isForegroundStopped());
        // Reading the file back shows that the QUEUED status was written to disk.
        assertEquals(CacheItem.ItemStatus.QUEUED, AudioCacheMap.load(app, "a.cache").getItem("http://h/1.mp3").status);
        assertEquals("a.cache", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void saveOnlyIfChangedSkipsAnUnchangedCache() {
        AudioCacheService service = startCacheService();
        service.onStartCommand(cacheAction("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "a.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        // Nothing was changed since the service started, so no saver service is started at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchCacheLoadsTheFile() throws IOException {
        writeCacheFile("b.cache", "http://h/b.mp3");
        AudioCacheService service = startCacheService();
        List<Intent> loaded = record(BROADCAST + "LOADED");
        // The switch only starts a loader, so the entry is not known until AudioCacheLoader has
        // run.
        service.switchCache("b.cache", false);
        runNext(AudioCacheLoader.class);
        assertTrue(service.isCached("http://h/b.mp3"));
        assertEquals("b.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        // Loading a file other than the live one answers and can be asked again.
        writeCacheFile("c.cache", "http://h/c.mp3");
        // Each load broadcasts LOADED with c.cache, at indexes 1 and 2 after b.cache at 0, and the
        // live cache still holds the entry from b.cache afterwards.
        for (int load = 1; load <= 2; load++) {
            service.onStartCommand(cacheAction("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "c.cache"), 0, 2);
            runNext(AudioCacheLoader.class);
            assertEquals("c.cache", loaded.get(load).getStringExtra(EXTRA + "FILENAME"));
        }
        assertTrue(service.isCached("http://h/b.mp3"));
    }

    @Test
    public void loadingAMissingFileBroadcastsError() {
        AudioCacheService service = startCacheService();
        List<Intent> errors = record(BROADCAST + "ERROR");
        // A file that does not exist gives exactly one ERROR broadcast.
        service.onStartCommand(cacheAction("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"), 0, 2);
        runNext(AudioCacheLoader.class);
        assertEquals(1, errors.size());
    }

    @Test
    public void mergeLoadTakesTheOldFileInAndDeletesIt() throws IOException {
        writeCacheFile("old.cache", "http://h/old.mp3");
        AudioCacheService service = startCacheService();
        List<Intent> loaded = record(BROADCAST + "LOADED");
        service.setItemStatus("http://h/live.mp3", CacheItem.ItemStatus.READY);
        // Runs the loader directly with MERGE_AND_DELETE: the old file's entries join the live
        // map, the live entry stays, the file is deleted, "notfound_old.cache" is set in the
        // AudioCacheService preferences and one LOADED broadcast is sent.
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertTrue(service.isCached("http://h/old.mp3") && service.hasEntry("http://h/live.mp3"));
        assertFalse(app.getFileStreamPath("old.cache").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
        assertEquals(1, loaded.size());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        AudioCacheService service = startCacheService();
        List<Intent> deleted = record(BROADCAST + "DELETED");
        File file = audioFile("1.mp3");
        // Setting the path on the live map and then the flag puts the item in the state a finished
        // download leaves.
        service.cache.setPath("http://h/1.mp3", file.getPath());
        service.setItemFlag("http://h/1.mp3", true);
        // DELETE removes the file and the cached flag, puts the status back to READY and reports
        // the deleted path in TO_PATH.
        service.onStartCommand(cacheAction("DELETE").putExtra(EXTRA + "FROM_URI", "http://h/1.mp3"), 0, 2);
        idle();
        assertFalse(file.exists() || service.isCached("http://h/1.mp3"));
        assertEquals(CacheItem.ItemStatus.READY, service.getItem("http://h/1.mp3").status);
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void failedDeleteBroadcastsError() throws IOException {
        AudioCacheService service = startCacheService();
        List<Intent> errors = record(BROADCAST + "ERROR");
        File folder = new File(app.getFilesDir(), "full");
        // The folder is not empty, so the delete fails even though deleteItem accepts the request
        // and returns true.
        assertTrue(folder.mkdir() && new File(folder, "inside").createNewFile());
        service.cache.setPath("http://h/1.mp3", folder.getPath());
        service.setItemFlag("http://h/1.mp3", true);
        assertTrue(service.deleteItem("http://h/1.mp3"));
        idle();
        // The error message names the path that could not be deleted, and the item stays cached.
        assertEquals("Unable to delete file " + folder.getPath(), errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached("http://h/1.mp3"));
    }

    @Test
    public void mapPastItsCapacityDropsTheEldestEntryAndFile() throws IOException {
        AudioCacheService service = startCacheService();
        List<Intent> deleted = record(BROADCAST + "DELETED");
        File file = audioFile("first.mp3");
        service.cache.setPath("first", file.getPath());
        service.setItemFlag("first", true);
        // With a capacity of N, the map holds "first" plus k1 to kN, which is N+1 entries, so only
        // the eldest, "first", is dropped; its file is deleted and a DELETED broadcast names it,
        // while k1 survives.
        for (int index = 1; index <= AudioCacheService.defaultCacheSize(); index++) {
            service.setItemStatus("k" + index, CacheItem.ItemStatus.READY);
        }
        idle();
        assertFalse(service.hasEntry("first") || file.exists());
        assertTrue(service.hasEntry("k1"));
        assertEquals("first", deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
