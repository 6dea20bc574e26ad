package com.evnotro.sebnemferahsongs;

/**
 * Status figures of a stream server (or a file's own tags for a local or remote track). The
 * activity compares results with empty() by identity.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public boolean online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String description;

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description != null ? description : "";
    }
}
