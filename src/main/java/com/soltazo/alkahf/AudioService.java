/*
 * Holds the playlist that playback takes in a volatile static field, so a write made on the
 * playlist manager's worker thread is seen by other threads. Both hooks simply replace the field.
 */
package com.soltazo.alkahf;

/**
 * Stand-in for the playback side, with only the hooks the playlist manager calls. It records the
 * playlist that playback takes; there is no player here.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    /**
     * The expanded playlist keeps the id of the one it expands, so playback goes on with the same
     * playlist, now with its tracks.
     */
    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
