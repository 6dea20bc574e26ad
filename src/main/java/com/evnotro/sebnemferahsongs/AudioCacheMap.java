/*
 * Keeps the state of audio downloads in memory, one CacheItem per url, and carries it to disk and
 * into Parcels. Every setter goes through obtain, so writing any field for an unknown url first
 * adds an item for it. Getters never add items and fall back to defaults for unknown keys. Only
 * status changes reach the registered StatusListener, through changeState. writeTo and readFrom
 * share a count-then-records file layout, and writeToParcel and CREATOR share a similar one; in
 * both, items come back in the order they were first added.
 */
package com.evnotro.sebnemferahsongs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnotro.sebnemferahsongs.CacheItem.CacheItemState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache map: url -> CacheItem. Setters create the item when missing. Methods are
 * synchronized because the activity's CacheSyncTask calls them from a worker thread.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * A shared instance that holds no items when created.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps first-insertion order, which is the order getFileName scans in and both
     * serializers write in; putting an existing url again keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * At most one listener is held; setListener replaces it, and null turns notifications off.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the item for url, creating and storing an empty one the first time, so every setter
     * also works on urls the map has not seen.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    // Stores the state and tells the listener when it changed.
    private void changeState(CacheItem item, CacheItemState status) {
        // Writing the state the item already has is ignored, so repeated setStatus calls with one
        // value notify only once. The listener runs inside the caller's synchronized method, while
        // this map's lock is held.
        if (item.state != status) {
            item.state = status;
            if (listener != null)
                listener.onStatusChanged(item.url, status);
        }
    }

    @Override
    public synchronized CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        // An unknown key gets CacheItem.empty() instead of null, and that result is not stored in
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean isCached(String fileName) {
        CacheItem item = items.get(fileName);
        // True only when the item exists and is marked downloaded; its status is not consulted.
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItemState getStatus(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item.state : CacheItemState.NONE;
    }

    @Override
    public synchronized String getFilePath(String fileName) {
        CacheItem item = items.get(fileName);
        // An unknown url and an item without a path both give an empty string.
        return item != null && item.path != null ? item.path : "";
    }

    @Override
    public String getCacheFolder() {
        // Reads no map state, so it takes no lock; the folder is a fixed path under external
        // storage.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evnotro.sebnemferahsongs/cache/audio").getPath();
    }

    @Override
    public synchronized String getFileName(String filePath) {
        // Reverse lookup by linear scan: if several items share a path, the url added first wins,
        // and an empty string means no match.
        for (CacheItem item : items.values()) {
            if (item.path != null && item.path.equals(filePath))
                return item.url;
        }
        return "";
    }

    @Override
    public synchronized boolean contains(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public synchronized void setStatus(String url, CacheItemState status) {
        changeState(obtain(url), status);
    }

    @Override
    public synchronized void setProgress(String url, int progress) {
        // Progress is stored without notifying the listener; setStatusAt sets it together with the
        // status under one lock.
        obtain(url).progress = progress;
    }

    @Override
    public synchronized void setPath(String url, String path) {
        obtain(url).path = path;
    }

    @Override
    public synchronized void setDownloaded(String url, boolean isDownloaded) {
        obtain(url).downloaded = isDownloaded;
    }

    @Override
    public synchronized void setStatusAt(String url, int progress, CacheItemState status) {
        CacheItem item = obtain(url);
        item.progress = progress;
        // Progress is written before the state change, so a listener reacting to the new status
        // can already read the new progress.
        changeState(item, status);
    }

    /**
     * The cache folder plus the hex hash of the url and the extension of its last path segment,
     * e.g. ".../cache/audio/1a2b3c4d.mp3".
     */
    @Override
    public String generatePath(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        return getCacheFolder() + "/" + Integer.toHexString(url.hashCode()) + extension;
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    //region file format (AudioCacheSaver / AudioCacheLoader)
    // An int count, then per item: url, path (UTF), progress (int), downloaded (boolean), state name (UTF).
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        // The count comes first so readFrom knows how many records follow. A null path is written
        // as an empty string and comes back as "" rather than null, which getFilePath treats the
        // same way.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.url);
            out.writeUTF(item.path != null ? item.path : "");
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
        }
    }

    /**
     * Reads the fields in exactly writeTo's order. A truncated stream throws EOFException, and an
     * unknown state name makes valueOf throw IllegalArgumentException. A later record with the
     * same url replaces the earlier one. Works on a fresh map, so it takes no lock.
     */
    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            item.state = CacheItemState.valueOf(in.readUTF());
            map.items.put(item.url, item);
        }
        return map;
    }
    //endregion

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The Parcel layout differs from the file one: path may be null here and stays null, and
        // downloaded is sent as the int 1 or 0.
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.url);
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
        }
    }

    /**
     * Rebuilds the map field by field in writeToParcel's order, so any change to one side must be
     * mirrored in the other.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem(source.readString());
                item.path = source.readString();
                item.progress = source.readInt();
                item.downloaded = source.readInt() != 0;
                item.state = CacheItemState.valueOf(source.readString());
                map.items.put(item.url, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
    //endregion
}
