/*
 * Getter parameters named fileName take the same url keys as the setters' url parameter.
 */
package com.evnotro.sebnemferahsongs;

import com.evnotro.sebnemferahsongs.CacheItem.CacheItemState;

/**
 * The audio cache as seen by AudioCacheService and the activity: items keyed by their url.
 */
public interface AudioCacheStore {

    CacheItem getItem(String fileName);

    boolean isCached(String fileName);

    CacheItemState getStatus(String fileName);

    String getFilePath(String fileName);

    String getCacheFolder();

    /**
     * Works in the other direction, from a stored file path back to its url.
     */
    String getFileName(String filePath);

    boolean contains(String fileName);

    void setStatus(String url, CacheItemState status);

    void setProgress(String url, int progress);

    void setPath(String url, String path);

    void setDownloaded(String url, boolean isDownloaded);

    void setStatusAt(String url, int progress, CacheItemState status);

    /**
     * Derives a cache file path from the url alone, without storing it.
     */
    String generatePath(String url);

    void setListener(StatusListener listener);
}
