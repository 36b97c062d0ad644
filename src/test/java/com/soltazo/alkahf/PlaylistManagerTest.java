/*
 * Tests PlaylistManager by sending it action intents and checking the local broadcasts it sends
 * back, along with the shared current playlist. Files are written with Playlist.FileHandler before
 * a load and read back after a save. Each test registers its recorder before running the manager,
 * and each run completes and delivers its broadcasts before the next one starts. So list index n
 * is the reply to the nth run, or, for an expansion with saving, the nth step.
 */
package com.soltazo.alkahf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlaylistManagerTest extends HostTest {
    /**
     * Actions are this prefix plus "action." and broadcasts this prefix plus "broadcast.", so both
     * depend on the manager's prefix.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA_PREFIX = "com.soltazo.alkahf.PlaylistManager.extra.";

    /**
     * Builds a new object on each call, so tests that save and then set the current playlist hold
     * separate instances.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("kahf", "Al Kahf");
        playlist.defaultTitle = "Al Kahf";
        playlist.defaultArtist = "Reciter";
        return playlist;
    }

    private List<Intent> record() {
        return record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    private void runManager(Intent intent) {
        run(PlaylistManager.class, intent);
    }

    private Intent action(String name) {
        // The explicit component lets run build the manager from this intent.
        return new Intent(PREFIX + "action." + name, null, app, PlaylistManager.class);
    }

    private Intent expandIntent() {
        // The four array resources passed here are the source of the expanded tracks.
        return action("EXPAND").putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private static String result(Intent broadcast) {
        // Drops the prefix and appends the status extra; a missing status becomes the text "null",
        // as in "broadcast.PLAYLIST_SAVED null".
        return broadcast.getAction().substring(PREFIX.length()) + " " + broadcast.getStringExtra(EXTRA_PREFIX + "STATUS");
    }

    @Test
    public void loadsASavedPlaylist() throws IOException {
        new Playlist.FileHandler(playlist()).save(app, "kahf.playlist");
        List<Intent> broadcasts = record();
        runManager(PlaylistManager.createLoadIntent(app, "kahf.playlist"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
        assertEquals("kahf", broadcasts.get(0).getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"));
        // A successful load replaces the current playlist, and the audio service's static playlist
        // must equal it.
        assertEquals("Reciter", PlaylistManager.getCurrentPlaylist().defaultArtist);
        assertEquals(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        new Playlist.FileHandler(playlist()).save(app, "old.playlist");
        // The pause makes the file older than the 1 ms maximum age passed below, so that load
        // reports STALE rather than loading.
        Thread.sleep(5);
        List<Intent> broadcasts = record();
        runManager(PlaylistManager.createLoadIntent(app, "missing.playlist"));
        runManager(PlaylistManager.createLoadIntent(app, "old.playlist")
                .putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1L));
        // An empty filename is reported as a loading error, not as NOT_FOUND.
        runManager(PlaylistManager.createLoadIntent(app, ""));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", result(broadcasts.get(0)));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", result(broadcasts.get(1)));
        assertEquals("broadcast.ERROR ERROR_LOADING", result(broadcasts.get(2)));
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws IOException {
        // Expansion works on the current playlist, so one must be set first; with null it fails
        // with ERROR_EXPANDING, as the next test shows.
        PlaylistManager.setCurrentPlaylist(playlist());
        List<Intent> broadcasts = record();
        runManager(expandIntent().putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA_PREFIX + "FILENAME", "expanded.playlist"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("kahf", broadcasts.get(0).getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"));
        // With SAVE_AFTER_EXPANDING the saved broadcast follows the expanded one, in that order.
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded, AudioService.playlist);
        assertEquals(2, expanded.tracks.size());
        assertEquals("Al Kahf", expanded.tracks.get(1).title);
        assertEquals("Reciter", expanded.tracks.get(0).artist);
        // Reading the file back shows that the expanded tracks, not just the defaults, were
        // written to disk.
        Playlist.FileHandler loader = new Playlist.FileHandler();
        loader.load(app, "expanded.playlist");
        assertEquals("002.mp3", new Playlist(loader, app).tracks.get(1).file);
    }

    @Test
    public void expandWithoutACurrentPlaylistFails() {
        PlaylistManager.setCurrentPlaylist(null);
        List<Intent> broadcasts = record();
        runManager(expandIntent());
        assertEquals("broadcast.ERROR ERROR_EXPANDING", result(broadcasts.get(0)));
    }

    @Test
    public void savesTheCurrentPlaylistButNotWithoutAName() {
        PlaylistManager.setCurrentPlaylist(playlist());
        List<Intent> broadcasts = record();
        runManager(action("SAVE").putExtra(EXTRA_PREFIX + "FILENAME", "saved.playlist"));
        // Without FILENAME the save fails with ERROR_SAVING, and the current playlist is left as
        // it was.
        runManager(action("SAVE"));
        // Loading the first file proves the named save reached disk.
        runManager(PlaylistManager.createLoadIntent(app, "saved.playlist"));
        assertEquals("saved.playlist", broadcasts.get(0).getStringExtra(EXTRA_PREFIX + "FILENAME"));
        assertEquals("broadcast.PLAYLIST_SAVED null", result(broadcasts.get(0)));
        assertEquals("broadcast.ERROR ERROR_SAVING", result(broadcasts.get(1)));
        assertEquals("broadcast.PLAYLIST_LOADED null", result(broadcasts.get(2)));
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws IOException {
        new Playlist.FileHandler(playlist()).save(app, "kahf.playlist");
        PlaylistManager.setCurrentPlaylist(playlist());
        List<Intent> broadcasts = record();
        for (Intent intent : new Intent[] {
                PlaylistManager.createLoadIntent(app, "kahf.playlist"), expandIntent()}) {
            // The service is only created here, so the load or expansion is still queued when
            // CANCEL arrives.
            IntentServiceController<PlaylistManager> manager =
                    Robolectric.buildIntentService(PlaylistManager.class, intent).create();
            // CANCEL goes straight to onStartCommand, so it is handled before handleIntent runs
            // the queued work, and each run ends in a cancelled error instead of a result.
            manager.get().onStartCommand(action("CANCEL"), 0, 1);
            manager.handleIntent();
            idle();
        }
        assertEquals("broadcast.ERROR CANCELLED_LOADING", result(broadcasts.get(0)));
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING", result(broadcasts.get(1)));
        // A cancelled expansion still names the playlist it was working on.
        assertEquals("kahf", broadcasts.get(1).getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"));
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        assertFalse(PlaylistManager.isLoading(app));
        // The status is written straight into the manager's preferences, and commit stores it
        // before the checks read it.
        app.getSharedPreferences("com.soltazo.alkahf.Audioplayer_1587415331_341ec2526a.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // A stored EXPANDING status counts as loading, saving and expanding at once; SAVING below
        // counts only as saving.
        assertTrue(PlaylistManager.isLoading(app));
        assertTrue(PlaylistManager.isSaving(app));
        assertTrue(PlaylistManager.isExpanding(app));
        app.getSharedPreferences("com.soltazo.alkahf.Audioplayer_1587415331_341ec2526a.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "SAVING").commit();
        assertFalse(PlaylistManager.isLoading(app));
        assertTrue(PlaylistManager.isSaving(app));
    }
}
