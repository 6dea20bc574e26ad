/*
 * Each intent is handled on the IntentService worker thread. The ringtone type chooses the public
 * folder and the media-store flags, the track bytes are streamed from the app assets or over HTTP
 * into a new file there, and the resulting uri becomes the system default for that type. Any
 * exception along the way is caught and reported through the error broadcast instead of ending the
 * service.
 */
package com.evnotro.sebnemferahsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix ties the extra and action names to this class, so its broadcasts do not clash
     * with those of other senders.
     */
    static final String PREFIX = "com.evnotro.sebnemferahsongs.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type falls back to TYPE_RINGTONE, and any value other than notification or
            // alarm also selects the ringtones folder below.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the last path segment of the item uri, for example "songs/a.mp3"
            // gives "a.mp3", and its extension picks the MIME type further down.
            String name = Uri.parse(item.uri).getLastPathSegment();

            // A local track comes from the assets; a remote one is downloaded.
            InputStream in;
            // For a local item the uri is an asset path, prefixed with the folder extra when that
            // is set and not empty: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
            if (item.isLocal()) {
                in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
            } else {
                HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // Fifteen-second connect and read timeouts keep a stalled server from holding the
                // worker thread indefinitely.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of the three flags is true for the three known types, and all three are
            // false for any other type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // From Q the media store makes the file in the public folder and the track is written
            // through it (it refuses a path); before Q the file is written there and registered by path.
            Uri uri = null;
            File file = null;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The media store creates the entry and its file first, and the uri it returns is
                // kept so that the path-based insert after the copy is skipped.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // An existing folder is fine here; if the folder cannot be made, the
                // FileOutputStream below throws and the error broadcast is sent.
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            // The copy runs in 8 KB chunks until read returns -1, and both streams are closed
            // before registration so that the media store sees the complete file.
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }

            // uri is still null only on the pre-Q path, where the fully written file is now
            // registered by its DATA path.
            if (uri == null) {
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // If that insert returns null, a file uri of the written file is used as the default
            // sound instead.
            if (uri == null) {
                uri = Uri.fromFile(file);
            }
            // type selects which default is replaced: ringtone, notification or alarm.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // The broadcast carries CATEGORY_DEFAULT, so a receiver's intent filter must list that
        // category to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
