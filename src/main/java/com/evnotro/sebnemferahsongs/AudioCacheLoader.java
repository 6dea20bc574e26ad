package com.evnotro.sebnemferahsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from EXTRA_FILENAME in the app's files dir (format:
 * AudioCacheMap.readFrom) and broadcasts LOADED with the map in EXTRA_AUDIO_CACHE, or ERROR
 * (missing or unreadable file). Both carry the file name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                map = AudioCacheMap.readFrom(in);
            } catch (IOException | IllegalArgumentException e) {
                // missing file, truncated data or an unknown state name
                map = null;
            }
        }
        Intent broadcast = new Intent(map != null ? "com.evnotro.sebnemferahsongs.AudioCacheLoader.broadcast.LOADED"
                : "com.evnotro.sebnemferahsongs.AudioCacheLoader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        if (map != null)
            broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        sendBroadcast(broadcast);
    }
}
