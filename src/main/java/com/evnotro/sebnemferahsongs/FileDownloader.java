/*
 * onStartCommand runs on the main thread for every intent, and it only marks a cancel when the
 * intent's URI equals the download in progress. IntentService then hands the remaining intents to
 * onHandleIntent one at a time on its worker thread. The two volatile fields are the only state
 * the two threads share. After DOWNLOADING, a download reports CANCELLED, DOWNLOADED, or ERROR for
 * any IOException, including a failed rename.
 */
package com.evnotro.sebnemferahsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP, one intent at a time, into a temp file that
 * is renamed when complete. Broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. CANCEL is
 * caught in onStartCommand on the main thread so it reaches the download already running.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.evnotro.sebnemferahsongs.FileDownloader.action.CANCEL";

    /**
     * Broadcast actions are this prefix plus DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, and
     * receivers must match the full action string.
     */
    static final String BROADCAST_PREFIX = "com.evnotro.sebnemferahsongs.FileDownloader.broadcast.";

    // Set on the main thread, read by the worker.
    private volatile String currentUri;

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // A cancel for a URI that is only queued has no effect: it does not match currentUri,
            // and onHandleIntent clears the flag before each download starts.
            if (uri != null && uri.equals(currentUri))
                cancelled = true;
        }
        // CANCEL still goes to super (so the service stops when idle); onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        List<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);

        // The flag is cleared before currentUri is set, so a cancel that arrives once the URI
        // matches stays in effect instead of being wiped.
        cancelled = false;
        currentUri = fromUri;

        Intent downloading = broadcast("DOWNLOADING", fromUri);
        downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(downloading);

        // Data goes to toPath plus ".part", so a file at toPath appears only when the rename below
        // succeeds.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            if (contentType != null && refused != null) {
                // "audio/mpeg; charset=x" becomes "audio/mpeg", so the refused list must hold
                // lower-case types without parameters to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (refused.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType);
            }

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel stops the copy once the
                // current read of up to 8192 bytes returns.
                while (!cancelled && (count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }

            // This also applies when the cancel lands after the last read but before this check,
            // which discards a complete download.
            if (cancelled) {
                temp.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri));
            } else if (temp.renameTo(new File(toPath))) {
                Intent downloaded = broadcast("DOWNLOADED", fromUri);
                downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(downloaded);
            } else {
                throw new IOException("Unable to move the download to " + toPath);
            }
        } catch (IOException e) {
            temp.delete();
            Intent error = broadcast("ERROR", fromUri);
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            sendBroadcast(error);
        } finally {
            if (connection != null)
                connection.disconnect();
            // Clearing currentUri in finally means a late cancel for this URI matches nothing.
            currentUri = null;
        }
    }

    private static Intent broadcast(String name, String fromUri) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        return intent;
    }
}
