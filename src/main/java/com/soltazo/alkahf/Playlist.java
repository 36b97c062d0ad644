/*
 * Holds a playlist and two helpers that produce one. FileHandler writes a playlist, stamped with
 * the save time, in a fixed binary layout and reads it back, keeping the result until the
 * Playlist(FileHandler, Context) constructor copies it. Expander collects tracks from parallel
 * string arrays and copies them into a new Playlist in build. Both helpers keep a volatile state
 * that another thread may set to CANCELLED, and they check it between tracks.
 */
package com.soltazo.alkahf;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the defaults its tracks fall back on, and its tracks. FileHandler
 * saves and loads one in the app's files folder; Expander builds one from string arrays.
 */
public class Playlist {
    /**
     * Its fields are final, so playlists copied from one another can share the same Track objects.
     */
    public static final class Track {
        public final String file;
        public final String title;
        public final String artist;
        public final String description;
        public final String type;

        Track(String file, String title, String artist, String description, String type) {
            this.file = file;
            this.title = title;
            this.artist = artist;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public String defaultArtist = "";
    public String defaultTitle = "";
    public String defaultDescription = "";
    /**
     * Resources are not saved: a loaded playlist takes them from the context, an expanded one from
     * its Expander.
     */
    public Resources resources;
    public final List<Track> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist a finished load read, with the resources of the given context.
     */
    public Playlist(FileHandler loader, Context context) {
        // Call only after a finished load. A failed load leaves playlist unset, and a cancelled
        // one leaves only the tracks read before the cancel.
        this(loader.playlist.id, loader.playlist.name);
        defaultArtist = loader.playlist.defaultArtist;
        defaultTitle = loader.playlist.defaultTitle;
        defaultDescription = loader.playlist.defaultDescription;
        // The list is copied, so later changes to one track list do not affect the other.
        tracks.addAll(loader.playlist.tracks);
        resources = context.getResources();
    }

    /**
     * Saves a playlist to, or loads one from, a file in the app's files folder. The file holds the
     * time it was saved, read back as timestamp. Setting state to CANCELLED stops a running load.
     */
    public static final class FileHandler {
        enum State {PENDING, RUNNING, CANCELLED, FAILED, FINISHED}

        /**
         * volatile, so a cancel set on another thread is seen by the loop in load.
         */
        volatile State state = State.PENDING;
        long timestamp;
        private Playlist playlist;

        public FileHandler() {
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private void end(State endState) {
            // Once CANCELLED, the state stays that way when a load or save ends, instead of
            // becoming FINISHED or FAILED. Only a new load or save resets it to RUNNING.
            if (!isCancelled()) {
                state = endState;
            }
        }

        /**
         * A missing file throws FileNotFoundException.
         */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                // The read order must match save: timestamp, id, name, the three defaults, the
                // count, then five strings per track.
                timestamp = in.readLong();
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.defaultArtist = in.readUTF();
                loaded.defaultTitle = in.readUTF();
                loaded.defaultDescription = in.readUTF();
                // A cancel stops reading between tracks. The tracks read so far are still kept as
                // playlist below.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    loaded.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = loaded;
                end(State.FINISHED);
            } catch (IOException ex) {
                end(State.FAILED);
                throw ex;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
                // PlaylistManager measures a loaded playlist's age from this timestamp.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                // writeUTF throws for a null string, so id, name, the defaults and every track
                // field must be non-null.
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.name);
                out.writeUTF(playlist.defaultArtist);
                out.writeUTF(playlist.defaultTitle);
                out.writeUTF(playlist.defaultDescription);
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.artist);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
                // Closing inside the try flushes the buffer, so a write error here also becomes
                // FAILED. out is then set to null so that finally does not close it again.
                out.close();
                out = null;
                end(State.FINISHED);
            } catch (IOException ex) {
                end(State.FAILED);
                throw ex;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * Builds the playlist id, name with tracks from string arrays, one track per file. Every track
     * takes the default artist; an empty title or description takes the default. cancel() stops it.
     */
    public static final class Expander {
        enum State {PENDING, RUNNING, CANCELLED, FINISHED}

        volatile State state = State.PENDING;
        public String defaultArtist = "";
        public String defaultTitle = "";
        public String defaultDescription = "";
        public Resources resources;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        private static String itemOr(String[] items, int index, String fallback) {
            // An index past the end of the array, or an empty entry, gives the fallback. Example:
            // titles {"A", ""} for three files give A, defaultTitle, defaultTitle.
            return index < items.length && items[index].length() > 0 ? items[index] : fallback;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING expander becomes RUNNING, so a cancelled expander stays cancelled.
            // Repeated calls append their tracks in order.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The defaults are read on each call, so they must be set before addTracks. files
            // decides the track count, and extra entries in the other arrays are ignored.
            for (int index = 0; index < files.length && !isCancelled(); index++) {
                tracks.add(new Track(files[index], itemOr(titles, index, defaultTitle), defaultArtist,
                        itemOr(descriptions, index, defaultDescription), itemOr(trackTypes, index, "")));
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // A finished expander can build again; each build copies the collected tracks into a
            // new playlist.
            state = State.FINISHED;
            Playlist playlist = new Playlist(id, name);
            playlist.defaultArtist = defaultArtist;
            playlist.defaultTitle = defaultTitle;
            playlist.defaultDescription = defaultDescription;
            playlist.resources = resources;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
