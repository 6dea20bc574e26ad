/*
 * Runs on the AsyncTask background thread and reads the first uri's tags through
 * MediaMetadataRetriever. It reuses LocalTrackInfoTask.fromTags, so remote and local tags become a
 * TrackInfo in the same way.
 */
package com.evnotro.sebnemferahsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file by its uri. Failure gives TrackInfo.empty().
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is read, with an empty header map, and any further arguments are
            // ignored.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return LocalTrackInfoTask.fromTags(retriever);
        } catch (Exception e) {
            return TrackInfo.empty();
        } finally {
            try {
                // Released in finally so the native retriever is freed on success and on failure
                // alike.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
