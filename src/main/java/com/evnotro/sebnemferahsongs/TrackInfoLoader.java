package com.evnotro.sebnemferahsongs;

/**
 * Holds the per-item callback interface of a track-info loader.
 */
public class TrackInfoLoader {

    public interface ItemCallback {
        void onTrackInfo(TrackInfo info);

        void onMessage(String message, int code);
    }
}
