package com.evnotro.sebnemferahsongs;

/**
 * Tag metadata of a track.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
