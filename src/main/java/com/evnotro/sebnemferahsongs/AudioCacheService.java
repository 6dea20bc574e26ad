/*
 * Keeps a store of audio items keyed by URL as an Android service, and carries out four kinds of
 * work: downloading missing files, deleting cached files, saving the whole store and loading it
 * back. The store methods forward to the current cache object and return neutral values once it is
 * null. Each job runs asynchronously. A start intent or a direct call hands it to the
 * FileDownloader, AudioCacheSaver or AudioCacheLoader service, and their reply broadcasts come
 * back to the three inner receivers registered in onCreate. Those receivers update item states and
 * send this service's own broadcasts. Save and load replies are matched by file name so that only
 * the reply for the current operation is acted on. onDestroy unregisters the receivers and saves
 * to the last loaded file name.
 */
package com.evnotro.sebnemferahsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.evnotro.sebnemferahsongs.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implementing AudioCacheStore lets callers use the service itself as a store, and every store
 * method below forwards to the cache field.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * ACTION_START and ACTION_SET_ITEM cause no work in onStartCommand beyond getting the service
     * started.
     */
    static public final String ACTION_START = "com.evnotro.sebnemferahsongs.AudioCache.action.START";

    static public final String ACTION_DOWNLOAD = "com.evnotro.sebnemferahsongs.AudioCache.action.DOWNLOAD";

    static public final String ACTION_DELETE = "com.evnotro.sebnemferahsongs.AudioCache.action.DELETE";

    static public final String ACTION_SAVE_CACHE = "com.evnotro.sebnemferahsongs.AudioCache.action.SAVE_CACHE";

    static public final String ACTION_LOAD_CACHE = "com.evnotro.sebnemferahsongs.AudioCache.action.LOAD_CACHE";

    static public final String ACTION_SET_ITEM = "com.evnotro.sebnemferahsongs.AudioCache.action.SET_ITEM";

    /**
     * Actions of the broadcasts this service sends; each of them carries CATEGORY_DEFAULT.
     */
    static public final String BROADCAST_SAVED = "com.evnotro.sebnemferahsongs.AudioCache.broadcast.SAVED";

    static public final String BROADCAST_LOADED = "com.evnotro.sebnemferahsongs.AudioCache.broadcast.LOADED";

    static public final String BROADCAST_ALREADY_IN_CACHE = "com.evnotro.sebnemferahsongs.AudioCache.broadcast.ALREADY_IN_CACHE";

    static public final String BROADCAST_STATUS_CHANGE = "com.evnotro.sebnemferahsongs.AudioCache.broadcast.STATUS_CHANGE";

    static public final String BROADCAST_DOWNLOADING = "com.evnotro.sebnemferahsongs.AudioCache.broadcast.DOWNLOADING";

    static public final String BROADCAST_DOWNLOADED = "com.evnotro.sebnemferahsongs.AudioCache.broadcast.DOWNLOADED";

    static public final String BROADCAST_DELETED = "com.evnotro.sebnemferahsongs.AudioCache.broadcast.DELETED";

    static public final String BROADCAST_ERROR = "com.evnotro.sebnemferahsongs.AudioCache.broadcast.ERROR";

    static public final String BROADCAST_CANCELLED = "com.evnotro.sebnemferahsongs.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys shared by the intents sent to the downloader, saver and loader services and by
     * the outgoing broadcasts.
     */
    static public final String EXTRA_FROM_URI = "com.evnotro.sebnemferahsongs.extra.FROM_URI";

    static public final String EXTRA_TO_PATH = "com.evnotro.sebnemferahsongs.extra.TO_PATH";

    static public final String EXTRA_OVERWRITE = "com.evnotro.sebnemferahsongs.extra.OVERWRITE";

    static public final String EXTRA_STATUS = "com.evnotro.sebnemferahsongs.extra.STATUS";

    static public final String EXTRA_FILENAME = "com.evnotro.sebnemferahsongs.extra.FILENAME";

    static public final String EXTRA_FILE = "com.evnotro.sebnemferahsongs.extra.FILE";

    static public final String EXTRA_ACCEPT_HEADER = "com.evnotro.sebnemferahsongs.extra.ACCEPT_HEADER";

    static public final String EXTRA_AUDIO_CACHE = "com.evnotro.sebnemferahsongs.extra.AUDIO_CACHE";

    static public final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evnotro.sebnemferahsongs.extra.UNACCEPTABLE_MIME_TYPES";

    static public final String EXTRA_AUTOPLAY = "com.evnotro.sebnemferahsongs.extra.AUTOPLAY";

    static public final String EXTRA_ERROR_MESSAGE = "com.evnotro.sebnemferahsongs.extra.ERROR_MESSAGE";

    /**
     * Optional outside listener, read at call time by the wrapper listener, so a later setListener
     * call still takes effect after the cache object is replaced.
     */
    private StatusListener listener;

    /**
     * Current store; it is replaced by the parcelled map on a successful load and set to null in
     * onDestroy, which is why every delegate checks it for null.
     */
    AudioCacheStore cache = new AudioCacheMap();

    /**
     * Name of the last file loaded successfully; onDestroy saves to it, and while it stays empty
     * that save does nothing.
     */
    String loadedFileName = "";

    private boolean isSaving;

    /**
     * Name of the save in progress; the saver receiver acts only on replies carrying this name,
     * and saveCache skips a second request for the same name while it is set.
     */
    private String savingFileName;

    /**
     * When it is non-empty, the saver receiver starts this load after any reply for the current
     * save and then clears it.
     */
    String pendingLoadFileName = "";

    private boolean isLoading;

    /**
     * Name of the load in progress; loader replies with any other name are ignored.
     */
    private String loadingFileName;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();

    @Override
    public final CacheItem getItem(String fileName) {
        // After onDestroy the cache is null, so lookups fall back to an empty item, false, NONE or
        // an empty string.
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final boolean isCached(String fileName) {
        return cache != null ? cache.isCached(fileName) : false;
    }

    @Override
    public final CacheItemState getStatus(String fileName) {
        return cache != null ? cache.getStatus(fileName) : CacheItemState.NONE;
    }

    @Override
    public final String getFilePath(String fileName) {
        return cache != null ? cache.getFilePath(fileName) : "";
    }

    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final String getFileName(String filePath) {
        return cache != null ? cache.getFileName(filePath) : "";
    }

    @Override
    public final boolean contains(String fileName) {
        return cache != null ? cache.contains(fileName) : false;
    }

    @Override
    public final void setStatus(String url, CacheItemState status) {
        // Setters silently do nothing when there is no cache.
        if(cache != null)
            cache.setStatus(url, status);
    }

    @Override
    public final void setProgress(String url, int progress) {
        if(cache != null)
            cache.setProgress(url, progress);
    }

    @Override
    public final void setPath(String url, String path) {
        if(cache != null)
            cache.setPath(url, path);
    }

    @Override
    public final void setDownloaded(String url, boolean isDownloaded) {
        if(cache != null)
            cache.setDownloaded(url, isDownloaded);
    }

    @Override
    public final void setStatusAt(final String url, final int progress, final CacheItemState status) {
        // Forwards progress and status in one call, so the map can apply them together.
        if(cache != null)
            cache.setStatusAt(url, progress, status);
    }

    @Override
    public final String generatePath(String url) {
        return cache != null ? cache.generatePath(url) : "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    //region Service methods
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is created for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are dispatched by string comparison; an unknown action, START or SET_ITEM falls
        // through without work.
        String action = intent.getAction();

        if (!action.equals(ACTION_START)) {
            if(action.equals(ACTION_SAVE_CACHE)){
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty FILENAME extra falls back to the default cache file name; the
                // load branch below uses the same default.
                if(fileName == null || fileName.length() == 0)
                    fileName = "com.evnotro.sebnemferahsongs_cache.dat";

                saveCache(fileName);
            }
            else if(action.equals(ACTION_LOAD_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName == null || fileName.length() == 0)
                    fileName = "com.evnotro.sebnemferahsongs_cache.dat";

                loadCache(fileName);
            }
            else if(action.equals(ACTION_SET_ITEM)){
                // nothing is done for SET_ITEM
            }
            else if(action.equals(ACTION_DOWNLOAD)) {
                // A missing FROM_URI makes download return false with no change.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                download(fromUri, overwrite, autoplay);
            }
            else if(action.equals(ACTION_DELETE)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                deleteCachedFile(fromUri);
            }
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until it is
        // explicitly started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // A null cache or the shared EMPTY instance is replaced by a fresh map so that state is
        // never written into the shared sentinel.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Wrapper listener: each status change is first broadcast and then passed to the outside
        // listener; the loader receiver installs the same wrapper on each newly loaded map.
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String url, CacheItemState status) {
                broadcastStatusChange(url, status);
                if(listener != null)
                    listener.onStatusChanged(url, status);
            }
        });
        //downloader receiver
        if(downloaderReceiver == null) {
            // These action strings must match what FileDownloader broadcasts, or its replies never
            // reach this receiver.
            IntentFilter intentFilter = new IntentFilter("com.evnotro.sebnemferahsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.FileDownloader.broadcast.ERROR");
            // Intent filters match only when every category of the intent is listed, and the
            // replies arrive with CATEGORY_DEFAULT.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                registerAppReceiver(this, downloaderReceiver, intentFilter);
        }
        //saver receiver
        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnotro.sebnemferahsongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerAppReceiver(this, saverReceiver, intentFilter);
                // Save tracking starts cleared whenever the receiver is registered, so a new
                // service instance begins with no save in progress.
                isSaving = false;
                savingFileName = "";
            }
        }
        //loader receiver
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnotro.sebnemferahsongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerAppReceiver(this, loaderReceiver, intentFilter);
                // Load tracking starts cleared in the same way.
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) the RECEIVER_NOT_EXPORTED flag keeps the receiver from getting
     * broadcasts sent by other apps; older releases lack that overload and use the plain call.
     */
    static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered once and set to null, so a second pass skips it.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        // The save starts after the receivers are gone, so its reply is not handled here; the
        // saver intent already holds the parcelled map before the cache is set to null below.
        saveCache(loadedFileName);

        // Detaching the listener stops the map from calling back into this service after it is
        // dropped.
        if(cache != null)
            cache.setListener(null);
        cache = null;
    }
    //endregion

    //region broadcast receiver class
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each branch ignores replies whose URI is empty or is not in the cache.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.evnotro.sebnemferahsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if(cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Setting the status triggers the STATUS_CHANGE broadcast through the
                        // wrapper listener, and the DOWNLOADING broadcast adds the target path.
                        cache.setStatus(fromUri, CacheItemState.DOWNLOADING);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if("com.evnotro.sebnemferahsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if(cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the status, so anyone reacting to the
                        // DOWNLOADED status change already sees the flag as true.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        broadcastDownloaded(fromUri, toPath, autoplay);
                    }
                }
            }
            else if("com.evnotro.sebnemferahsongs.FileDownloader.broadcast.CANCELLED".equals(action)){
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancel only changes the status, which is reported through the status-change
                // broadcast; no CANCELLED broadcast is sent for downloads.
                if(fromUri != null && fromUri.length() > 0)
                    if(cache.contains(fromUri))
                        cache.setStatus(fromUri, CacheItemState.CANCELLED);
            }

            else if("com.evnotro.sebnemferahsongs.FileDownloader.broadcast.ERROR".equals(action)){
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if(cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItemState.ERROR);
                        String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // The error broadcast carries the downloader's message and URI when a
                        // message is present, and otherwise the generic form with an empty FILE
                        // extra.
                        if(errorMsg != null && errorMsg.length() > 0)
                            broadcastError(errorMsg, fromUri);
                        else
                            broadcastError();
                    }
                }
            }

        }
    }

    /**
     * All three replies end the save and then start any pending load; replies for other file names
     * are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.evnotro.sebnemferahsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Example: saveCache("a.dat") followed by saveCache("b.dat") leaves savingFileName
                // as "b.dat", so the later SAVED reply for "a.dat" is ignored.
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    isSaving = false;
                    savingFileName = "";
                    // The pending load starts only after the save has ended, whatever its outcome.
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if("com.evnotro.sebnemferahsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    isSaving = false;
                    savingFileName = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if("com.evnotro.sebnemferahsongs.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    isSaving = false;
                    savingFileName = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * On LOADED the whole store is swapped for the one sent back by the loader; CANCELLED and
     * ERROR only end the load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.evnotro.sebnemferahsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The cast requires the loader to send an AudioCacheMap; the old map and its
                    // listener are dropped here, which is why the listener is set again below.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // Clearing a pending load for the same name stops the saver receiver from
                    // loading this file a second time.
                    if(fileName.equals(pendingLoadFileName))
                        pendingLoadFileName = "";
                    //set listener again
                    cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String url, CacheItemState status) {
                            broadcastStatusChange(url, status);
                            if(listener != null)
                                listener.onStatusChanged(url, status);
                        }
                    });
                    broadcastLoaded(fileName);
                    isLoading = false;
                    loadingFileName = "";
                }
            }
            else if("com.evnotro.sebnemferahsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    isLoading = false;
                    loadingFileName = "";
                }
            }
            else if("com.evnotro.sebnemferahsongs.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }
    //endregion

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {

        // Returns false with no change when there is no cache or the URI is null or empty.
        if(cache == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // A cached item is reused only when overwrite is false and its file still exists; a
        // missing file falls through to a fresh download.
        if(overwrite == false && cache.isCached(fromUri)) {
            String toPath = cache.getFilePath(fromUri);
            File file = new File(toPath);

            if(file.exists()) {

                // READY plus the ALREADY_IN_CACHE broadcast, which carries the stored path and the
                // autoplay flag, stands in for a download.
                cache.setStatus(fromUri, CacheItemState.READY);

                broadcastAlreadyInCache(fromUri, toPath, autoplay);

                return true;
            }
        }

        // When there is no connection the method returns false and the item's status is left
        // unchanged.
        if(NetworkState.isConnected()) {

            // QUEUED is set before the downloader starts; DOWNLOADING and DOWNLOADED are set later
            // by FileDownloaderReceiver.
            cache.setStatus(fromUri, CacheItemState.QUEUED);

            //make sure cache folder exists
            new File(cache.getCacheFolder()).mkdirs();

            //generate and set file path for item
            String toPath = cache.generatePath(fromUri);
            // The generated path is stored first so that the getFilePath call below returns it and
            // later lookups find the same file.
            cache.setPath(fromUri, toPath);

            Intent fileDownloader = new Intent(this, FileDownloader.class);
            fileDownloader.putExtra(EXTRA_FROM_URI, fromUri);
            fileDownloader.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
            fileDownloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            fileDownloader.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The downloader always gets overwrite false; this method's own overwrite argument
            // only controls the reuse check above.
            fileDownloader.putExtra(EXTRA_OVERWRITE, false);
            // HTML responses are listed as unacceptable alongside the audio Accept header.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            fileDownloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
            // True here means only that the download was started; its outcome arrives through the
            // broadcasts.
            startService(fileDownloader);
            return true;
        }
        return false;
    }

    /**
     * Returns true for any cached URI, even when its path is empty or the deletion later fails,
     * and false when there is no cache, the URI is null or empty, or the URI is not cached.
     */
    public final boolean deleteCachedFile(String fromUri) {

        if(cache == null || fromUri == null || fromUri.length() <= 0)
            return false;

        if(cache.isCached(fromUri)) {

            String toPath = cache.getFilePath(fromUri);

            if(toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if(file.exists()) {
                    // Deletion runs in FileDeleteTask and its callback updates the item: on
                    // success it is marked not downloaded and READY and DELETED is broadcast; on
                    // failure an error with a formatted message is sent.
                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if(success){
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItemState.READY);
                                broadcastDeleted(fromUri, toPath);
                            }
                            else{
                                broadcastError(getString(R.string.unable_to_delete_file, toPath), fromUri);
                            }
                        }
                    }).execute(toPath);
                }
                else{
                    // When the file is already gone, the item is reset at once and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sends the whole map to AudioCacheSaver; does nothing for an empty name, a null cache or the
     * name already being saved, so the saver receives at most one request per name until its reply
     * arrives.
     */
    final void saveCache(String fileName) {
        if(fileName != null && fileName.length() > 0) {
            if(cache != null) {
                if(fileName != null && fileName.equals(savingFileName) == false) {
                    Intent saver = new Intent(this, AudioCacheSaver.class);
                    // The cast requires the cache to be an AudioCacheMap for it to travel as a
                    // parcel.
                    saver.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
                    saver.putExtra(EXTRA_FILENAME, fileName);
                    isSaving = true;
                    savingFileName = fileName;
                    startService(saver);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader with only the file name, guarded by loadingFileName in the same way
     * as saveCache; the loaded store arrives later through AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {
        if(fileName != null && fileName.length() > 0) {
            if(cache != null) {
                if(fileName != null && fileName.equals(loadingFileName) == false) {
                    Intent loader = new Intent(this, AudioCacheLoader.class);
                    loader.putExtra(EXTRA_FILENAME, fileName);
                    isLoading = true;
                    loadingFileName = fileName;
                    startService(loader);
                    // A load started directly also clears a pending load for the same name, so it
                    // does not run twice.
                    if(fileName.equals(pendingLoadFileName))
                        pendingLoadFileName = "";
                }
            }
        }
    }

    //region Broadcast methods
    final void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay) {
        // Each broadcast adds CATEGORY_DEFAULT so that it matches receivers whose filters list
        // that category.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }

    final void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcast);
    }

    final void broadcastStatusChange(String url, CacheItemState status) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum name, which a receiver can turn back with
        // CacheItemState.valueOf; the URL goes in EXTRA_FILE, not EXTRA_FROM_URI.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        broadcast.putExtra(EXTRA_FILE, url);
        sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcast);
    }

    /**
     * Carries a readable message plus the URI of the affected item in EXTRA_FILE.
     */
    final void broadcastError(String msg, String fromUri) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, msg);
        broadcast.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(broadcast);
    }

    // the given text is sent in the FILE extra
    final void broadcastError(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, file);
        sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty FILE extra, sent for save and load errors and for download
     * errors without a message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        sendBroadcast(broadcast);
    }

    /**
     * Save and load cancels both use this broadcast with only the file name, so the broadcast
     * itself does not say which operation was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
    //endregion
}
