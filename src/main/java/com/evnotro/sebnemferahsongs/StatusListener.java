/*
 * Receives a cached item's url together with its new CacheItemState.
 */
package com.evnotro.sebnemferahsongs;

import com.evnotro.sebnemferahsongs.CacheItem.CacheItemState;

public interface StatusListener {
    void onStatusChanged(String url, CacheItemState status);
}
