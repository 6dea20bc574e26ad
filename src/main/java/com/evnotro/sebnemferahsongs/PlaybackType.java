/*
 * The two playback types, STREAM and DOWNLOAD.
 */
package com.evnotro.sebnemferahsongs;

public enum PlaybackType {
    STREAM,
    DOWNLOAD
}
