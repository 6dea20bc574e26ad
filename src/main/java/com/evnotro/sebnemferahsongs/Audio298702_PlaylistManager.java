/*
 * Loads a playlist from a private file, expands it with tracks from string array resources, and
 * saves it back, running one LOAD, EXPAND or SAVE intent at a time on the IntentService worker
 * thread. The working playlist lives in a static field, so it outlives this service instance: LOAD
 * and EXPAND replace it, and EXPAND and SAVE read it, which means EXPAND needs an earlier LOAD or
 * setCurrentPlaylist. Progress goes out two ways, as a status name committed to a private
 * preferences file that the static helpers read from any context, and as broadcasts. A CANCEL
 * intent is handled on the main thread in onStartCommand, which marks the current reader or
 * builder cancelled, and the worker checks those marks after each step.
 */
package com.evnotro.sebnemferahsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio298702_PlaylistManager extends IntentService {

    private static Playlist currentPlaylist;
    /**
     * The status, flag and work objects are volatile because the worker thread writes them while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * The reader, writer and builder of the current operation are kept in fields so that a cancel
     * or destroy can reach them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder builder;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Only setStatus writes the key, and it always
     * stores an enum name, so valueOf can parse it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        currentPlaylist = loadedPlaylist;
    }

    /**
     * Returns null for stale, missing, unreadable, failed or cancelled files. A failed read stores
     * ERROR_LOADING; for a cancelled read the status is not changed and stays as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Each load makes a new file object, which replaces the one from any earlier operation, so
        // a cancel marks the read that is running now.
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                this.playlistFile.read(this, fileName);
                // A cancelled read sets no status here, so onHandleIntent can report
                // CANCELLED_LOADING instead.
                boolean unusable = this.playlistFile.isCancelled() || this.playlistFile.state == Playlist.PlaylistFile.State.FAILED;
                if (this.playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!unusable) {
                    long age = now - this.playlistFile.timestamp;
                    // A max age of zero or less turns off the age check. A timestamp in the future
                    // gives a negative age and counts as stale. Example: with the one-day default,
                    // a file written 2 hours ago has an age of 7200000 ms and loads as FRESH.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = new Playlist(this.playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus current_status = readStatus(context);
        // Both statuses mean the worker is busy with the playlist.
        return current_status == PlaylistStatus.LOADING || current_status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaved(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.SAVED;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current_status = readStatus(context);
        return current_status == PlaylistStatus.SAVING || current_status == PlaylistStatus.EXPANDING;
    }

    public Audio298702_PlaylistManager() {
        super("Audio298702_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.action.LOAD".equals(action)) {
                // The status is committed before the read, so isLoading already reports true while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.FILENAME");
                long max_age_millis = intent.getLongExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded_playlist = loadPlaylist(filename, max_age_millis);
                // Cancellation is checked before the result, so a playlist that was fully loaded
                // is still thrown away if a cancel arrived meanwhile.
                if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.builder != null && this.builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loaded_playlist != null) {
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast goes out, so receivers
                    // find the new one. The status stays FRESH, as set by loadPlaylist.
                    currentPlaylist = loaded_playlist;
                    broadcast_intent.putExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast_intent);
                } else {
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status carries the reason from loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast_intent.putExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast_intent.putExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast_intent);
                }
            } else if ("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pre_expanded_playlist = currentPlaylist;
                if (pre_expanded_playlist != null) {
                    String pre_expanded_playlist_id = pre_expanded_playlist.id;
                    // All four array ids must name real string array resources, because the
                    // default of 0 reaches getStringArray unchecked.
                    int files_res_id = intent.getIntExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res_id = intent.getIntExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_res_id = intent.getIntExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String save_as = intent.getStringExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.FILENAME");
                    // A save happens only when the flag is true and the name is not empty. A null
                    // name passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(save_as) && intent.getBooleanExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    String[] file_names = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] track_types = null;
                    Playlist expanded_playlist = null;
                    // A cancel that came before this point skips building entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pre_expanded_playlist_id);
                    } else if (pre_expanded_playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the id, title, description, author, category
                            // and version, and its tracks come from the four parallel arrays.
                            this.builder = new Playlist.PlaylistBuilder(pre_expanded_playlist.id, pre_expanded_playlist.title);
                            if (this.builder != null) {
                                file_names = res.getStringArray(files_res_id);
                                titles = res.getStringArray(titles_res_id);
                                descriptions = res.getStringArray(descriptions_res_id);
                                track_types = res.getStringArray(track_types_res_id);
                                this.builder.description = pre_expanded_playlist.description;
                                this.builder.author = pre_expanded_playlist.author;
                                this.builder.category = pre_expanded_playlist.category;
                                this.builder.version = pre_expanded_playlist.version;
                                expanded_playlist = this.builder.addTracks(file_names, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // A builder cancelled during build takes priority over any result it returned.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pre_expanded_playlist_id);
                    } else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded_playlist != null) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded_playlist;
                            broadcast_intent.putExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
                            sendBroadcast(broadcast_intent);
                        }
                        // Saving comes after the EXPANDED broadcast and moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(expanded_playlist, save_as);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pre_expanded_playlist_id);
                    }
                } else {
                    // Reached when nothing is loaded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, and savePlaylist reports ERROR_SAVING when
                // there is none.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.FILENAME"));
            } else {
                "com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the running work. The intent is still passed to super,
        // and onHandleIntent takes no action for it.
        if (intent != null && "com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Nothing in this class resets the flag, so it stays set for the rest of this service
            // instance.
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A read or write still in progress is marked cancelled, except while saving, so that a
        // save can finish writing.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.State.READING || this.playlistFile.state == Playlist.PlaylistFile.State.WRITING)) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.builder != null && (this.builder.state == Playlist.PlaylistBuilder.BuilderSourceType.PENDING || this.builder.state == Playlist.PlaylistBuilder.BuilderSourceType.RUNNING)) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * The field and the stored value change together. commit writes synchronously, so readStatus
     * in other components sees the new status once this returns.
     */
    private void setStatus(PlaylistStatus playlist_status) {
        this.status = playlist_status;
        SharedPreferences prefs = getSharedPreferences("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlist_status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status is sent as the reason, along with whichever of the file name and the
     * playlist id is known.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast_intent.putExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            broadcast_intent.putExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(broadcast_intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a new file object for writing, which replaces the object from any
        // earlier operation.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        try {
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.State.WRITING;
                DataOutputStream out = null;
                try {
                    // MODE_PRIVATE replaces any existing file.
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    this.playlistFile.write(out);
                    this.playlistFile.state = Playlist.PlaylistFile.State.DONE;
                } catch (IOException e) {
                    this.playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                    // The exception is rethrown after marking FAILED, so the outer catch reports
                    // ERROR_SAVING and the SAVED broadcast is skipped.
                    throw e;
                } finally {
                    if (out != null) {
                        // Flushing pushes buffered bytes to the file. An IOException here also
                        // reaches the outer catch, even after the state was set to DONE, and the
                        // stream is still closed.
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                // Reached only when the write, flush and close all succeed.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast_intent.putExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast_intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
