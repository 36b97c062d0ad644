/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by local broadcast. Cancel is caught earlier, on the main thread, in
 * onStartCommand. Each step writes a PlaylistStatus both to the status field and to a preferences
 * file, so the static checks work from any context. A load reads a file into currentPlaylist and
 * tells AudioService. An expand rebuilds currentPlaylist from resource string arrays and may save
 * it. A save writes currentPlaylist. The cancelled flag is never cleared, so it affects every
 * later request this instance handles.
 */
package com.soltazo.alkahf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * The status is stored in its own preferences file under the key "STATUS", so the static
     * checks below can read it from any context without a running service instance.
     */
    private static final String PreferencesName = "com.soltazo.alkahf.Audioplayer_1587415331_341ec2526a.PlaylistManager";

    /**
     * Every action and broadcast name starts with the string returned by getActionPrefix(), so the
     * two must change together. The extra keys use a different prefix.
     */
    private static final String LoadPlaylist = "com.soltazo.alkahf.Audioplayer_1587415331_341ec2526a.PlaylistManager.action.LOAD";
    private static final String ExpandPlaylist = "com.soltazo.alkahf.Audioplayer_1587415331_341ec2526a.PlaylistManager.action.EXPAND";
    private static final String SavePlaylist = "com.soltazo.alkahf.Audioplayer_1587415331_341ec2526a.PlaylistManager.action.SAVE";
    private static final String Cancel = "com.soltazo.alkahf.Audioplayer_1587415331_341ec2526a.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
     * match.
     */
    private static final String PlaylistLoaded = "com.soltazo.alkahf.Audioplayer_1587415331_341ec2526a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PlaylistNotLoaded = "com.soltazo.alkahf.Audioplayer_1587415331_341ec2526a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PlaylistExpanded = "com.soltazo.alkahf.Audioplayer_1587415331_341ec2526a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PlaylistSaved = "com.soltazo.alkahf.Audioplayer_1587415331_341ec2526a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String Error = "com.soltazo.alkahf.Audioplayer_1587415331_341ec2526a.PlaylistManager.broadcast.ERROR";

    /**
     * FILENAME is used in both requests and broadcasts, STATUS and PLAYLIST_ID only in broadcasts,
     * and the rest only in requests.
     */
    private static final String Extra_FileName = "com.soltazo.alkahf.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra, so a max age put in as an int is not found and the 24 h default
     * applies.
     */
    private static final String Extra_MaxAgeMilliseconds = "com.soltazo.alkahf.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String Extra_Status = "com.soltazo.alkahf.PlaylistManager.extra.STATUS";
    private static final String Extra_PlaylistID = "com.soltazo.alkahf.PlaylistManager.extra.PLAYLIST_ID";
    private static final String Extra_Files_ResId = "com.soltazo.alkahf.PlaylistManager.extra.FILES_RES_ID";
    private static final String Extra_Titles_ResId = "com.soltazo.alkahf.PlaylistManager.extra.TITLES_RES_ID";
    private static final String Extra_Descriptions_ResId = "com.soltazo.alkahf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String Extra_TrackTypes_ResId = "com.soltazo.alkahf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String Extra_SavePlaylistAfterExpanding = "com.soltazo.alkahf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The name labels the IntentService worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, and every broadcast is sent through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the last FileHandler, whether loading or saving, so onDestroy and a Cancel can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.FileHandler loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a Cancel request.
     */
    private volatile boolean cancelled;
    /**
     * This is static so the last loaded or expanded playlist outlives this service instance, which
     * is destroyed once its queue empties.
     */
    private static Playlist currentPlaylist;

    /**
     * EXPANDING counts as loading because an expansion may finish by saving, which is also why
     * isSaving accepts it.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        // Reads the stored status, so the answer reflects the last status any instance wrote, even
        // after the service has stopped.
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);

        // With no stored status, as before any request, the answer is UNKNOWN.
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws for a name that matches no constant, so renaming PlaylistStatus
            // constants breaks reading values stored by earlier runs.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    public static String getActionPrefix() {
        return "com.soltazo.alkahf.Audioplayer_1587415331_341ec2526a.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist){
        currentPlaylist = newCurrentPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service, and the action selects the load branch in
        // onHandleIntent.
        Intent intent = new Intent(LoadPlaylist, null, context, PlaylistManager.class);
        intent.putExtra(Extra_FileName, filename);
        // A max age of zero accepts a saved playlist of any age
        intent.putExtra(Extra_MaxAgeMilliseconds, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled and is fresh enough. Every other
     * outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.FileHandler();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                final long now = System.currentTimeMillis();

                // load throws for a missing or unreadable file, and the catches below turn that
                // into NOT_FOUND or ERROR_LOADING.
                loader.load(this, filename);

                // A cancelled or failed load leaves the status at LOADING and returns null.
                if (!loader.isCancelled() && loader.state != Playlist.FileHandler.State.FAILED) {
                    long age = now - loader.timestamp;

                    // A max age of zero skips the check. A negative age means the saved timestamp
                    // is in the future, and that is treated as stale. For example, with the
                    // 86,400,000 ms default, a file saved 25 hours ago is STALE and null is
                    // returned.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The copy takes this service's resources. FRESH is written before
                        // AudioService hears of the playlist.
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // The null result is then reported by onHandleIntent as PLAYLIST_NOT_LOADED with
                // status NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the given playlist and reports either PLAYLIST_SAVED or an ERROR broadcast.
     * currentPlaylist is left as it is.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING below.
        if (playlist != null && filename != null && !filename.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            // save never checks for cancellation, so a save marked CANCELLED through this field
            // still writes the whole file and is reported SAVED.
            loader = new Playlist.FileHandler(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                // SAVED is written before the broadcast, so a receiver that calls isSaving already
                // gets false.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The early return keeps a successful save from also reporting an error.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Reached on invalid input or a failed write. The error carries ERROR_SAVING and the file
        // name when it is not null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field feeds the broadcast extras and the preference feeds the static checks, so both
        // must be updated together.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // All instances and the static checks share this one file through PreferencesName.
        SharedPreferences preferences = getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a status check made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries only FILENAME; the status, SAVED by this point, is not included.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PlaylistSaved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra_FileName, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends one ERROR broadcast. A null argument leaves its extra out.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(Error);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status as it stands now, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(Extra_Status, status.name());

        if (filename != null) {
            intent.putExtra(Extra_FileName, filename);
        }

        if (playlistID != null) {
            intent.putExtra(Extra_PlaylistID, playlistID);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so the manager exists before the first request
        // is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled here, so an unfinished save is not
        // reported as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.FileHandler.State.PENDING || loader.state == Playlist.FileHandler.State.RUNNING)) {
            // The state is set directly, and a load stops at its next check between tracks.
            loader.state = Playlist.FileHandler.State.CANCELLED;
        }

        // If expansion is in progress then cancel it
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }

        // The cancel marks are set before super.onDestroy stops the worker looper, so a task still
        // running can see them.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A null intent goes straight to super; onHandleIntent ignores it as well.
            final String action = intent.getAction();

            // Cancel is handled here because onStartCommand runs at once on the main thread.
            // onHandleIntent would only see it after the current task finishes.
            if (Cancel.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.FileHandler.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id asks the system to stop the service even if other
                // requests are still queued.
                stopSelf();
            }
        }
        // The Cancel intent is still handed to super, which queues it for onHandleIntent like any
        // other request.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests run one at a time in arrival order, so a load, an expand and a save queued
        // together see each other's results through currentPlaylist.
        if (intent != null) {
            final String action = intent.getAction();

            if (LoadPlaylist.equals(action)) {
                // LOADING is written before the filename check, so isLoading answers true from
                // here until the outcome is written.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Extra_FileName);
                // When the extra is absent the default is 24 h, or 86,400,000 ms. createLoadIntent
                // always supplies 0.
                long maxAgeMilliseconds = intent.getLongExtra(Extra_MaxAgeMilliseconds, 24 * 60 * 60 * 1000);

                // A null or empty filename skips loading and reports ERROR_LOADING; for null the
                // error has no FILENAME extra.
                if (filename != null && !filename.equals("")) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled ||
                            (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // currentPlaylist is left unchanged when the load counts as cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PlaylistNotLoaded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // By this point status is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist.
                        broadcastIntent.putExtra(Extra_Status, status.name());
                        broadcastIntent.putExtra(Extra_FileName, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PlaylistLoaded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on a successful load.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(Extra_FileName, filename);
                        // The broadcast carries only the id; the playlist itself is reached
                        // through getCurrentPlaylist.
                        broadcastIntent.putExtra(Extra_PlaylistID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ExpandPlaylist.equals(action)) {
                // Expand the current playlist (which should be the last one loaded)
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the whole expansion works on one playlist even if currentPlaylist
                // changes meanwhile.
                Playlist current = currentPlaylist;
                Playlist expandedPlaylist;
                String currentPlaylistId;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;

                if (current != null) {
                    // Kept in a local so the error broadcasts below can still carry the id.
                    currentPlaylistId = current.id;
                    // An id left at its default of 0 makes getStringArray throw
                    // Resources.NotFoundException, so callers must supply all four ids.
                    filesResId = intent.getIntExtra(Extra_Files_ResId, 0);
                    titlesResId = intent.getIntExtra(Extra_Titles_ResId, 0);
                    descriptionsResId = intent.getIntExtra(Extra_Descriptions_ResId, 0);
                    trackTypesResId = intent.getIntExtra(Extra_TrackTypes_ResId, 0);

                    String filename = intent.getStringExtra(Extra_FileName);
                    // An empty filename disables saving. A null filename with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(Extra_SavePlaylistAfterExpanding, false);
                    expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander is stored in the field before building so that
                            // onDestroy and a Cancel request can stop it while it runs.
                            expander = new Playlist.Expander(current.id, current.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.defaultArtist = current.defaultArtist;
                                expander.defaultDescription = current.defaultDescription;
                                expander.defaultTitle = current.defaultTitle;
                                // The expanded playlist keeps the current playlist's resources,
                                // not this service's.
                                expander.resources = current.resources;
                                // build returns null if a cancel arrived during addTracks, which
                                // leads to the CANCELLED_EXPANDING branch below.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked first, so a cancel that arrives even after build returned still wins
                    // here, and the built playlist is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is written before AudioService and receivers hear of the new
                        // playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PlaylistExpanded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only after a successful expansion.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(Extra_PlaylistID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs after EXPANDED is broadcast. It moves the status on to
                        // SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    broadcastError(null, null);
                }
            } else if (SavePlaylist.equals(action)) {
                // SAVING is set here and again in savePlaylist; a null currentPlaylist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Extra_FileName);
                // Saves currentPlaylist as it stands now, which may be an expanded playlist.
                savePlaylist(currentPlaylist, filename);
            } else if (Cancel.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
