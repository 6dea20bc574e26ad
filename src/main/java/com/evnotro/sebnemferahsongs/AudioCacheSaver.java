/*
 * Persists the given map on the IntentService worker thread, one intent at a time, in the layout
 * that AudioCacheLoader reads back, and reports the outcome by broadcast.
 */
package com.evnotro.sebnemferahsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE to EXTRA_FILENAME in the app's files dir
 * (format: AudioCacheMap.writeTo) and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        boolean saved = false;
        // A missing map or an empty file name skips writing and reports ERROR; the broadcast then
        // carries the null or empty name as it was given.
        if (map != null && fileName != null && fileName.length() > 0) {
            // MODE_PRIVATE replaces any earlier file of that name. Closing the stream flushes the
            // buffer after saved was set, and if that throws, the catch sets saved back to false.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                map.writeTo(out);
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
        }
        Intent broadcast = new Intent(saved ? "com.evnotro.sebnemferahsongs.AudioCacheSaver.broadcast.SAVED"
                : "com.evnotro.sebnemferahsongs.AudioCacheSaver.broadcast.ERROR");
        // A receiver's filter must list the default category, because every category of an intent
        // has to appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
