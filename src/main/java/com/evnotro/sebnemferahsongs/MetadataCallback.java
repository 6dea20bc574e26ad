package com.evnotro.sebnemferahsongs;

/**
 * Receives a track's tag metadata (null when there is none).
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
