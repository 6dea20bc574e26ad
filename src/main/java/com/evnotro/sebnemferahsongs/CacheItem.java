package com.evnotro.sebnemferahsongs;

/**
 * One entry of the audio cache: the remote url, the local file path, download progress, whether the
 * file is on disk, and the item's state as shown in the track list.
 */
public class CacheItem {

    public enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public String url = "";

    public String path = "";

    public int progress;

    public boolean downloaded;

    public CacheItemState state = CacheItemState.NONE;

    public CacheItem() {
    }

    public CacheItem(String url) {
        this.url = url;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
