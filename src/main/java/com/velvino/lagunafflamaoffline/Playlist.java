/*
 * A serializable playlist plus two helpers that produce one. PlaylistLoader writes a timestamp and
 * then the playlist with Java serialization to an app-private file, and reads them back in the
 * same order; PlaylistExpander builds a new playlist from parallel arrays of track fields. Both
 * keep a volatile LoaderState that another thread can watch, and both stop working once it is
 * CANCELLED.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its id, name, four metadata fields and tracks; saved as a file in the app's files dir. */
public class Playlist implements Serializable {
    /**
     * Serialization writes every field and the tracks list, so AudioItem must itself be
     * Serializable, or save throws.
     */
    public String id, name, description, author, category, version;
    public List<AudioItem> tracks = new ArrayList<>();

    /** Writes a playlist to a file and reads one back, with the time it was saved. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so a CANCELLED set from another thread is seen by load's next
         * check.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one is a FileNotFoundException. A cancelled loader reads nothing. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                // The long is read first because save writes it first; the two reads must stay in
                // that order.
                long savedAt = in.readLong();
                Playlist read = (Playlist) in.readObject();
                // Checked again after the read: if the loader was cancelled in the meantime, the
                // data read is dropped, and timestamp, playlist and state stay as they were.
                if (!isCancelled()) {
                    timestamp = savedAt;
                    playlist = read;
                    state = LoaderState.DONE;
                }
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                // Every failure ends in FAILED and is thrown as an IOException, a file holding
                // some other class included; a cause that isn't an IOException is wrapped.
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The context isn't used; this returns the playlist given to the constructor or set by the
         * last successful load, else null.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                out.writeObject(playlist);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /** Builds a playlist's tracks from the four string arrays: files, titles, descriptions, track types. */
    public static class PlaylistExpander {
        public String description, author, category, version;
        private final Playlist playlist = new Playlist();
        /**
         * Moves from PENDING to RUNNING on the first addTracks, then to DONE on build; once cancel
         * sets CANCELLED, nothing here changes it back.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /** Adds one track per file, with the title, description and track type at the same index. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // titles, descriptions and trackTypes must be at least as long as files, or this
            // throws ArrayIndexOutOfBoundsException. Calls append, so calls with 2 and then 3
            // files give 5 tracks; a cancel stops the adding partway through the array.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.path = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = trackTypes[i];
                playlist.tracks.add(item);
            }
            return this;
        }

        /** The playlist with the metadata fields; null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The public metadata fields are copied only here, so they must be set before build;
            // every call returns the same Playlist object.
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
