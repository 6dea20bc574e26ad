/*
 * PlaylistBuilder collects parallel arrays of files, titles, descriptions and types, and build()
 * turns each row into an AudioItem. PlaylistFile round-trips a Playlist through JSON, and the
 * two-argument constructor adopts what it read. Inside Playlist, addItem keeps items, titles and
 * trackTypes in step. currentIndex is an item index, not a position in the play order. In shuffle
 * mode, advance and previous step through shuffleOrder, a permutation of item indexes, and map
 * each position back to an index.
 */
package com.evnotro.sebnemferahsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index, an order mode (sequential or shuffled) and a
 * repeat mode. Built from resource arrays by PlaylistBuilder and saved and loaded by PlaylistFile.
 */
public class Playlist {

    public enum PlaylistCreationType {
        AUTOMATIC
    }

    public enum PlaylistOrderMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL always moves on, while TRACK_COMPLETED stays on the same track when repeat is
     * ONE_TRACK.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_COMPLETED
    }

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String version;
    public String playlistId;
    public PlaylistCreationType creationType = PlaylistCreationType.AUTOMATIC;
    public String sourceClassName;
    // asset folder of local tracks, the part of playlistId before '/'
    public String folder = "";
    public PlaylistOrderMode orderMode = PlaylistOrderMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * These lists run parallel to items: entry i holds item i's title, and trackTypes entry i
     * holds its lower-cased source name.
     */
    public List<String> titles = new ArrayList<>();
    public List<String> trackTypes = new ArrayList<>();
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..items.size()-1 giving the play order in shuffle mode; entry p is the
     * item index played at position p.
     */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    /**
     * PlaylistFile does not write this field and the file constructor does not copy it, so it
     * starts at Stopped after loading.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means there is no current track. setCurrentIndex accepts any value, while selectItem only
     * accepts a valid index.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Takes over what the file read.
     */
    Playlist(PlaylistFile file, Context context) {
        // The file must have read successfully, otherwise p is null and this throws a
        // NullPointerException. The lists are taken over by reference, not copied, so both
        // playlists share them.
        Playlist p = file.playlist;
        id = p.id;
        title = p.title;
        description = p.description;
        author = p.author;
        category = p.category;
        version = p.version;
        playlistId = p.playlistId;
        creationType = p.creationType;
        sourceClassName = p.sourceClassName;
        folder = p.folder;
        orderMode = p.orderMode;
        repeatMode = p.repeatMode;
        titles = p.titles;
        trackTypes = p.trackTypes;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        currentIndex = p.currentIndex;
    }

    /**
     * Nothing needs setting up; kept for the activity, which calls it before comparing playlists.
     */
    static void initialize() {
    }

    /**
     * Whether the screen keeps its playlist through the manager's file. It always does: a missing
     * file is loaded as NOT_FOUND, and the screen then has the manager expand and save it.
     */
    static boolean hasSavedPlaylist(Context context) {
        return true;
    }

    private void addItem(AudioItem item) {
        items.add(item);
        titles.add(item.title);
        // Locale.US keeps the lower-casing stable in every device locale, for example Turkish with
        // its dotless i.
        trackTypes.add(item.source.name().toLowerCase(Locale.US));
    }

    int getSize() {
        return items.size();
    }

    boolean hasItem(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // Returns null for any index outside 0..size-1, including -1.
        return hasItem(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean selectItem(int index) {
        if (hasItem(index)) {
            currentIndex = index;
            return true;
        }
        return false;
    }

    void shuffle() {
        // Rebuilds the whole permutation, so the current track's place in the order changes.
        // Example: 3 items give some order of [0, 1, 2], such as [2, 0, 1].
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * This is not a plain query: in shuffle mode it rebuilds shuffleOrder when its size differs
     * from items, for example a stale order loaded from a file.
     */
    private boolean isShuffled() {
        if (orderMode != PlaylistOrderMode.SHUFFLE) {
            return false;
        }
        // the order mode can be switched without a shuffle (e.g. from preferences after loading)
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    /**
     * The position of the current index in the play order (-1 when there is no current track).
     */
    private int orderPosition() {
        // Example: order [2, 0, 1] with current index 0 gives position 1. With index -1, indexOf
        // gives -1, so advance starts at position 0.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track. Returns false when there is none (repeat OFF past the last).
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A completed track under ONE_TRACK is replayed: the index stays and true is returned,
        // provided a valid track is current.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_COMPLETED && hasItem(currentIndex)) {
            return true;
        }
        // Sequential, 3 items, index 2: position 3 is past the end, so OFF, and ONE_TRACK on a
        // manual advance, return false, while ALL_TRACKS wraps to 0. Shuffled [2, 0, 1] at index
        // 0: position 2 gives index 1.
        int position = orderPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves one track back. At the start it wraps only with ALL_TRACKS, otherwise it stays.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track (-1) the position is -2, so previous returns false unless the mode
        // is ALL_TRACKS, which starts from the last position.
        int position = orderPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Same content: id, folder and track uris in the same order. Modes, index and state
     * are not compared.
     */
    boolean isSameAs(Playlist other) {
        // EqualityUtils.equal lets null ids or null folders match each other.
        if (other == null || !EqualityUtils.equal(playlistId, other.playlistId) ||
                !EqualityUtils.equal(folder, other.folder) ||
                items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!EqualityUtils.equal(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tracks are filled through setResources or addTracks and then built; cancel() makes build
     * stop between items and return null.
     */
    public static class PlaylistBuilder {

        public enum BuilderSourceType {
            RESOURCES,
            PENDING,
            RUNNING
        }

        public String playlistId;
        public PlaylistCreationType creationType = PlaylistCreationType.AUTOMATIC;
        public PlaylistOrderMode orderMode = PlaylistOrderMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String sourceClassName;
        public BuilderSourceType sourceType = BuilderSourceType.RESOURCES;
        public String title;
        public String description;
        public String author;
        public String category;
        public String version;
        // PENDING until build() runs, then RUNNING (there is no finished state)
        public volatile BuilderSourceType state = BuilderSourceType.PENDING;
        private volatile boolean cancelled;
        private final List<String> files = new ArrayList<>();
        private final List<String> trackTitles = new ArrayList<>();
        private final List<String> descriptions = new ArrayList<>();
        private final List<String> types = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /**
         * Replaces any tracks added before, whereas addTracks appends.
         */
        void setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files.clear();
            this.trackTitles.clear();
            this.descriptions.clear();
            this.types.clear();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * Each array is appended as given with no length check. A later build therefore needs
         * titles, descriptions and types at least as long as files, or it fails with
         * IndexOutOfBoundsException.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            Collections.addAll(this.files, files);
            Collections.addAll(this.trackTitles, titles);
            Collections.addAll(this.descriptions, descriptions);
            Collections.addAll(this.types, types);
            return this;
        }

        /**
         * Returns null when cancelled while building.
         */
        Playlist build() {
            state = BuilderSourceType.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.creationType = creationType;
            playlist.orderMode = orderMode;
            playlist.repeatMode = repeatMode;
            playlist.sourceClassName = sourceClassName;
            // "music/set1" gives the folder "music"; without a '/' the folder stays "".
            if (playlistId != null && playlistId.indexOf('/') >= 0) {
                playlist.folder = playlistId.substring(0, playlistId.indexOf('/'));
            }
            for (int i = 0; i < files.size(); i++) {
                // Checked before each item, so a cancel lands between items and the partial
                // playlist is dropped.
                if (cancelled) {
                    return null;
                }
                playlist.addItem(new AudioItem(files.get(i), trackTitles.get(i), descriptions.get(i),
                        AudioItem.Source.fromType(types.get(i))));
            }
            if (orderMode == PlaylistOrderMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves and loads a playlist as a JSON object (the manager's file is "Audio298702_playlist.json").
     */
    public static class PlaylistFile {

        public enum State {
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * read only ever sets READING, DONE or FAILED. CANCELLED has to be set from outside, and
         * read polls for it.
         */
        public volatile State state;
        // System.currentTimeMillis() when written
        public long timestamp;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * read overwrites state with READING first, so a CANCELLED set before the call is lost.
         */
        void read(Context context, String fileName) throws FileNotFoundException, IOException {
            state = State.READING;
            InputStream in = null;
            try {
                in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp, creationType, orderMode, repeatMode, currentIndex, items, each item's
                // source, and shuffleOrder are required, and a missing one throws JSONException.
                // The other string fields fall back to null.
                timestamp = json.getLong("timestamp");
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.version = json.optString("version", null);
                p.playlistId = json.optString("playlistId", null);
                p.creationType = PlaylistCreationType.valueOf(json.getString("creationType"));
                p.sourceClassName = json.optString("sourceClassName", null);
                // A missing folder reads as null here, whereas a newly built playlist defaults to
                // "".
                p.folder = json.optString("folder", null);
                p.orderMode = PlaylistOrderMode.valueOf(json.getString("orderMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // currentIndex is restored exactly as saved, -1 included, and is not checked
                // against the item count.
                p.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // Returning on cancel leaves playlist as it was and state at CANCELLED, so a
                    // caller must check isCancelled before using the result.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    // addItem rebuilds titles and trackTypes from each item, so those lists are
                    // derived rather than stored in the file.
                    p.addItem(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    // The stored order is taken as it is; if its size no longer matches items,
                    // isShuffled replaces it on first use.
                    p.shuffleOrder.add(order.getInt(i));
                }
                // Set even when a cancel came after the last item; in that case only the DONE
                // state is withheld.
                playlist = p;
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // IllegalArgumentException: an enum name that no longer exists
                state = State.FAILED;
                // FileNotFoundException and other IOExceptions are rethrown unchanged, while JSON
                // and enum-name errors are wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * Writes only the JSON bytes in UTF-8 and does not set state. playlist must be set, and
         * out is left open.
         */
        void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            // The timestamp is taken at write time and stored both in this object and in the JSON.
            timestamp = System.currentTimeMillis();
            try {
                // In org.json, put with a null value leaves the key out, and read's optString(...,
                // null) turns the missing key back into null.
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", p.id)
                        .put("title", p.title)
                        .put("description", p.description)
                        .put("author", p.author)
                        .put("category", p.category)
                        .put("version", p.version)
                        .put("playlistId", p.playlistId)
                        .put("creationType", p.creationType.name())
                        .put("sourceClassName", p.sourceClassName)
                        .put("folder", p.folder)
                        .put("orderMode", p.orderMode.name())
                        .put("repeatMode", p.repeatMode.name())
                        .put("currentIndex", p.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("source", item.source.name())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                // new JSONArray(collection) stores the shuffle order as plain integers, matching
                // read's getInt.
                json.put("items", items).put("shuffleOrder", new JSONArray(p.shuffleOrder));
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so callers only have to handle IOException.
                throw new IOException(e);
            }
        }
    }
}
