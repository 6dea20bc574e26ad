/*
 * doInBackground opens a MediaMetadataRetriever on the asset's byte range and hands it to
 * fromTags, which builds the TrackInfo. The retriever and the descriptor are released afterwards
 * whether reading worked or not.
 */
package com.evnotro.sebnemferahsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the assets. Failure gives TrackInfo.empty().
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public LocalTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length restrict reading to this asset, since an asset descriptor can
            // point into a larger packed file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return fromTags(retriever);
        } catch (Exception e) {
            // This also catches a NumberFormatException from a non-numeric bitrate tag in
            // fromTags.
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                // The descriptor is closed here, so callers cannot reuse it.
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The file's own tags: description "artist - title" (or whichever is present) and the bitrate
     * in kbps. A file is never "online".
     */
    static TrackInfo fromTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist != null && artist.length() > 0 && title != null && title.length() > 0) {
            info.description = artist + " - " + title;
        } else if (title != null && title.length() > 0) {
            info.description = title;
        } else {
            // With neither tag present, the description is the artist value, which may be null or
            // empty.
            info.description = artist;
        }
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            // The tag is in bits per second, so "320000" gives 320.
            info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return info;
    }
}
