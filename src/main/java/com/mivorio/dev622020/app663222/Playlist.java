package com.mivorio.dev622020.app663222;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * An ordered list of tracks with the current track, the shuffle order and the play modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a next or previous press; AUTOMATIC is the end of a track.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum LoadMode { AUTOMATIC }

    String id;
    String title;
    String ownerClassName;
    /** Asset folder that the items' uris are relative to. */
    String folder;
    String author;
    String description;
    String imageUrl;
    String link;
    ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. After build(), an empty playlist always has -1.
     */
    int currentTrack = -1;
    /**
     * Null until shuffled. When set, it is an order of 0..size-1, and order() remakes it if the
     * size no longer matches.
     */
    ArrayList<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long updatedAt;
    AudioService.State playerState = AudioService.State.Stopped;

    private Playlist() {
    }

    /**
     * Makes the playlist that a loaded storage holds; the byte only selects this constructor.
     */
    Playlist(Storage storage, Context context, byte unused) throws IOException {
        try {
            // Reads the storage's json directly, so load() must have filled it first.
            JSONObject json = storage.json;
            // Missing text fields read back as null; write() leaves out keys whose value is null.
            id = json.optString("id", null);
            title = json.optString("title", null);
            ownerClassName = json.optString("ownerClassName", null);
            folder = json.optString("folder", null);
            author = json.optString("author", null);
            description = json.optString("description", null);
            imageUrl = json.optString("imageUrl", null);
            link = json.optString("link", null);
            // Modes, player state, updatedAt and currentTrack are required; a missing key or
            // unknown name throws and ends as IOException.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playerState = AudioService.State.valueOf(json.getString("playerState"));
            updatedAt = json.getLong("updatedAt");
            currentTrack = json.getInt("currentTrack");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                // Each item needs a type; all its other fields are optional.
                JSONObject item = array.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                        item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));
                audioItem.album = item.optString("album", null);
                audioItem.artist = item.optString("artist", null);
                audioItem.year = item.optString("year", null);
                items.add(audioItem);
            }
            // shuffleOrder is optional; without it order() makes a new one when shuffle is on.
            array = json.optJSONArray("shuffleOrder");
            if (array != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    shuffleOrder.add(array.getInt(i));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Both bad JSON and an unknown enum name (valueOf throws IllegalArgumentException)
            // surface as IOException.
            throw new IOException("Invalid playlist: " + e.getMessage(), e);
        }
    }

    /**
     * Whether this app's playlist goes through Audio188222_PlaylistManager (saved file, else
     * expanded from resources) rather than being built from resources at once. The setting ships
     * in the manifest as the application's meta-data "playlist_expandable".
     */
    static boolean isExpandable(Context context) {
        Bundle metaData = AppSetup.getMetaData(context);
        // A missing key reads as false.
        return metaData != null && metaData.getBoolean("playlist_expandable");
    }

    /**
     * Called before two playlists are compared field by field; the fields compare as they are, so
     * there is nothing to prepare.
     */
    static void prepareComparison() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentTrack;
    }

    int getCurrentIndex() {
        return currentTrack;
    }

    void setCurrentIndex(int index) {
        // Out-of-range indices are ignored, leaving the current track unchanged.
        if (isValidIndex(index)) {
            currentTrack = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    boolean isSame(Playlist other) {
        // Playlists are the same by id alone, and two with null ids count as the same.
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * A new random order of all tracks, with the current track first so that playing on from it
     * reaches every other track once.
     */
    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentTrack)) {
            // Removed by value (Integer), not by position, then put first. For example, 4 tracks
            // with current 2 and shuffled [3,2,0,1] give [2,3,0,1].
            shuffleOrder.remove(Integer.valueOf(currentTrack));
            shuffleOrder.add(0, currentTrack);
        }
    }

    /** The play order of the track indices. */
    private ArrayList<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Remade when the track count changed since the last shuffle, so every index stays
            // valid.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is 0..size-1, built anew on every call.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track by the shuffle order and repeat mode and returns its index, or -1,
     * leaving the current track as it is, when there is no next track.
     */
    int next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only an automatic advance repeats one track; a next press still moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
            return currentTrack;
        }
        ArrayList<Integer> order = order();
        // indexOf gives -1 when there is no current track, so position 0 starts from the first
        // track of the order.
        int position = order.indexOf(currentTrack) + 1;
        // For example, with 3 tracks at position 2, ALL_TRACKS goes to order[0]; any other mode
        // returns -1.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentTrack = order.get(position);
        return currentTrack;
    }

    /**
     * Moves to the previous track by the shuffle order; before the first track it wraps to the
     * last when all tracks repeat, else stays on the first.
     */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        ArrayList<Integer> order = order();
        // With no current track, indexOf gives -1, so the position is -2 and the clamp below
        // applies.
        int position = order.indexOf(currentTrack) - 1;
        if (position < 0) {
            // For example, with 3 tracks at the first position, ALL_TRACKS gives order[2];
            // otherwise order[0].
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        currentTrack = order.get(position);
        return currentTrack;
    }

    /**
     * Makes a playlist from track arrays. Builder(Context) names the playlist for a screen;
     * Builder(id, title) expands a known playlist.
     */
    public static class Builder {

        public enum Source { RESOURCES }

        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        String name;
        Source source;
        LoadMode loadMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        String author;
        String description;
        String imageUrl;
        String link;
        /**
         * Volatile so that a cancel() from another thread is seen by the addTracks loop and by
         * build().
         */
        volatile State state = State.PENDING;

        private String title;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            if (context instanceof Activity) {
                // Only an Activity supplies the title; any other context leaves it null.
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        public Builder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addTracks(files, titles, descriptions, types);
        }

        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // The arrays are read in parallel by index, so titles, descriptions and types must be
            // at least as long as files. A cancel stops adding but keeps the tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Type names must match AudioItem.Type exactly, or valueOf throws
                // IllegalArgumentException.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /**
         * The playlist's id is the name; its asset folder is the part of the name before the last
         * "/", for example "Audio188222/playlist" gives "Audio188222".
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.title = title;
            // A null name, or one without "/", gives an empty folder.
            playlist.folder = name != null && name.contains("/") ? name.substring(0, name.lastIndexOf('/')) : "";
            playlist.ownerClassName = className;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.items.addAll(items);
            // A non-empty playlist starts at track 0.
            playlist.currentTrack = items.isEmpty() ? -1 : 0;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.updatedAt = System.currentTimeMillis();
            // Shuffled after currentTrack is set, so track 0 leads the order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // A cancelled builder still returns the playlist, but its state stays CANCELLED.
            if (!isCancelled()) {
                state = State.DONE;
            }
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in app storage, with the time it was saved.
     */
    public static class Storage {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        void write(DataOutputStream outputStream) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The save time, read back as Storage.timestamp; updatedAt is the playlist's own
                // time.
                json.put("timestamp", System.currentTimeMillis());
                // put with a null value leaves the key out, and the reader's optString(..., null)
                // turns that back into null.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("folder", playlist.folder);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("link", playlist.link);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playerState", playlist.playerState.name());
                json.put("updatedAt", playlist.updatedAt);
                json.put("currentTrack", playlist.currentTrack);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("album", audioItem.album);
                    item.put("artist", audioItem.artist);
                    item.put("year", audioItem.year);
                    item.put("type", audioItem.type.name());
                    items.put(item);
                }
                json.put("items", items);
                if (playlist.shuffleOrder != null) {
                    // Saved only when a shuffle order exists, so loading leaves it null otherwise.
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // Written as bare UTF-8 JSON with no length prefix; load() reads the whole file.
                outputStream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, and a file that is not a
         * saved playlist leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws here, and the state stays RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                // Only the timestamp is checked here; the other fields are checked when a Playlist
                // is made from this storage.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                // A cancel that arrived during the read keeps the state CANCELLED.
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
