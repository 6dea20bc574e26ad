/*
 * Owns at most one MediaPlayer and drives it from the playlist's current track. Play, prev, next
 * and track completion all end in playCurrent, which releases the old player, prepares a new one
 * asynchronously and leaves the start to onPrepared. Every transition goes through setState, which
 * mirrors the state into the playlist, broadcasts it with the current item, and arms or cancels
 * the once-a-second position broadcasts. Failures while setting the data source or during playback
 * go to fail, which stops first and then broadcasts the message. The position timer runs on the
 * main looper.
 */
package com.evnotro.sebnemferahsongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a Playlist with one MediaPlayer per track. Activities bind to it to read its state and
 * send it the play, pause, stop, prev and next actions through startService. Every change is
 * broadcast (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused have a prepared
     * player.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.evnotro.sebnemferahsongs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.evnotro.sebnemferahsongs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.evnotro.sebnemferahsongs.audio.action.STOP";
    private static final String ACTION_PREV = "com.evnotro.sebnemferahsongs.audio.action.PREV";
    private static final String ACTION_NEXT = "com.evnotro.sebnemferahsongs.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.evnotro.sebnemferahsongs.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.evnotro.sebnemferahsongs.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.evnotro.sebnemferahsongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.evnotro.sebnemferahsongs.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.evnotro.sebnemferahsongs.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.evnotro.sebnemferahsongs.extra.TRACK_INDEX";
    private static final String EXTRA_STATE = "com.evnotro.sebnemferahsongs.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.evnotro.sebnemferahsongs.extra.PLAYER_TYPE";
    private static final String EXTRA_CURRENT_ITEM = "com.evnotro.sebnemferahsongs.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.evnotro.sebnemferahsongs.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.evnotro.sebnemferahsongs.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.evnotro.sebnemferahsongs.extra.ERROR_MESSAGE";

    /**
     * Milliseconds between POSITION_CHANGED broadcasts while playing.
     */
    private static final int POSITION_INTERVAL = 1000;

    // index auto-start plays from
    public int startIndex;
    /**
     * Once this is set and the playlist is non-empty, playback starts at startIndex. setPlaylist
     * and setAutoStart both check the condition, so they can be called in either order, and each
     * later call while both conditions hold plays startIndex again.
     */
    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    // the track in the player (null when none)
    private AudioItem currentItem;
    /**
     * setState keeps playlist.playbackState equal to this field; onDestroy sets only the
     * playlist's copy.
     */
    private PlaybackState playbackState = PlaybackState.Stopped;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while Playing with a player, so a pause or stop ends the
            // chain even when a callback is already queued.
            if (playbackState == PlaybackState.Playing && player != null) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
                sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with an unknown action, matches no branch, so nothing is done.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing index defaults to -1, which play reads as the playlist's current track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // playCurrent runs only when previous() returns true; on false the player is left
            // untouched.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        // START (the bind action) and unknown actions do nothing
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels position broadcasts before the player is released, then marks the playlist
        // stopped without a broadcast, because setState is not used here.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (playlist != null) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        super.onDestroy();
    }

    // === playlist ===

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The new playlist takes on the service's current state, so a playlist set during playback
        // reports that state as well.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = playbackState;
        }
        autoStartIfSet();
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        autoStartIfSet();
    }

    private void autoStartIfSet() {
        if (autoStart && playlist != null && playlist.getSize() > 0) {
            play(startIndex);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these getters report OFF and SEQUENTIAL, and setRepeatMode is
        // ignored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistOrderMode getOrderMode() {
        return playlist != null ? playlist.orderMode : Playlist.PlaylistOrderMode.SEQUENTIAL;
    }

    // === state ===

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.source != null && currentItem.source.isStream();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    // the player reports position and duration only once prepared
    private boolean isPrepared() {
        // Preparing is excluded because the player has no valid position or duration yet, and
        // Stopped has no player. In those states callers get -1 and seekTo does nothing.
        return player != null &&
                (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    // === actions ===

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays the track at index (the playlist's current track when index is -1). A pause on that
     * same track resumes instead of starting over.
     */
    private void play(int index) {
        // With no playlist the call returns without any broadcast.
        if (playlist == null) {
            return;
        }
        // Trace: while paused on track 2, play(-1) takes the current index 2, finds the same uri
        // already in the player and resumes without preparing again. play(5) from the same pause
        // selects track 5 and prepares it anew. When the playlist has no current index (-1),
        // startIndex is used.
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        if (index < 0) {
            index = startIndex;
        }
        if (playbackState == PlaybackState.Paused && player != null &&
                index == playlist.getCurrentIndex() &&
                AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist.selectItem(index)) {
            playCurrent();
        }
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Cleared before setState, so the Stopped broadcast carries no item.
        currentItem = null;
        setState(PlaybackState.Stopped);
        // no longer needed as a started service; it lives on while bound
        stopSelf();
    }

    /**
     * Starts preparing the playlist's current track in a new MediaPlayer; onPrepared starts it.
     */
    private void playCurrent() {
        // With no current track the service stops instead of playing.
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        // The old player is released before a new one is created, so only one player exists at a
        // time.
        releasePlayer();
        // Compared before currentItem is replaced, so replaying the same uri sends no
        // TRACK_CHANGED.
        boolean trackChanged = !AudioItem.isSameTrack(item, currentItem);
        currentItem = item;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocal()) {
                // Local uris are asset paths relative to the playlist folder: folder "audio" and
                // uri "a.mp3" open "audio/a.mp3", and an empty or null folder opens "a.mp3".
                String folder = playlist.folder;
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                // The descriptor is closed as soon as setDataSource returns; the player does not
                // need it kept open after that.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                // Remote and stream items are handed to the player as urls.
                player.setDataSource(item.uri);
            }
        } catch (Exception e) {
            // The message is built before fail runs, while currentItem still names this track;
            // fail then stops and releases the partly set-up player.
            fail("Could not play " + getCurrentTitle() + ": " + e.getMessage());
            return;
        }

        // Preparing is broadcast first, already carrying the new item, then the title text and,
        // for a new track, TRACK_CHANGED; only after these does asynchronous preparation start.
        setState(PlaybackState.Preparing);
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle());
        sendBroadcast(textIntent);
        if (trackChanged) {
            sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        }
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a prepared callback from any player other than the current one.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Moves on with the reason TRACK_COMPLETED; when advance returns false, the service stops
        // and drops the track.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // what and extra are the player's raw codes, placed into the message as numbers.
        fail("Playback error (" + what + ", " + extra + ")");
        // handled: no completion call follows
        return true;
    }

    // Stops first so the Stopped broadcast does not blank the error text shown after it.
    private void fail(String message) {
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            // Set to null after release, so isPrepared and pause see no player.
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // Any pending position update is cancelled on every state change and re-armed only for
        // Playing, so the first POSITION_CHANGED arrives one interval after playback starts.
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, POSITION_INTERVAL);
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // The player type is always 0 here.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        // The item is sent as a Parcelable and is null after stop.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // A receiver needs the default category in its filter, because every category of the
        // intent must be matched.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
