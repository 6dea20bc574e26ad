/*
 * Runs a music-player screen that lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cached copies, and lets the user make a track the
 * ringtone, notification or alarm sound through SetRingtoneService. onStart binds both services
 * and registers three broadcast receivers. The audio receiver keeps the title, seek bar and
 * play/pause buttons in step, and the playlist-manager receiver installs lists that
 * Audio298702_PlaylistManager has loaded or expanded. The activity and the service each hold a
 * Playlist, and isCurrentPlaylistActive, which compares them with isSameAs, gates most UI updates
 * and commands. Shuffle and repeat choices live in shared preferences and are copied into both
 * playlists; onStop unbinds, unregisters and saves an expandable list the manager has not saved.
 */
package com.evnotro.sebnemferahsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evnotro.sebnemferahsongs.AudioService.PlaybackState;
import com.evnotro.sebnemferahsongs.CacheItem.CacheItemState;
import com.evnotro.sebnemferahsongs.Playlist.PlaylistBuilder;
import com.evnotro.sebnemferahsongs.Playlist.PlaylistBuilder.BuilderSourceType;
import com.evnotro.sebnemferahsongs.Playlist.PlaylistCreationType;
import com.evnotro.sebnemferahsongs.Playlist.PlaylistOrderMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport and indicator buttons, and also the
 * track-select and context-menu listener that refreshPlaylistView passes to PlaylistAdapter when
 * it first creates the adapter.
 */
public class Audio298702
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Reported as the analytics activity type; getEventName lower-cases it to build the event name
     * "audio_event".
     */
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * sound assignment that was waiting on that access.
     */
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids for showDialog: DIALOG_TRACK_INFO shows the gathered track details, and
     * DIALOG_PROGRESS is the spinner whose onPrepareDialog starts the fetch task.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * One helper shared by every instance of this activity; isParentReachable is its only user
     * here.
     */
    private static AndromoActivity.ThemeHelper sThemeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Position of this activity's class name in the activity_000_classes array, searched once in
     * onCreate; it stays -1 when the name is not listed. AppNames.getAppName uses it for the
     * fallback share text.
     */
    private int parentClassIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string so that a Stopped state does not blank an explicit no-track message.
     */
    private String statusText;

    // pending permission request support
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest this holds the track position while a permission
     * dialog or the settings screen is open. The request code is 1 for ringtone, 2 for
     * notification and 3 for alarm; -1 in both means nothing is pending, and the dialog and result
     * handlers reset them to -1.
     */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    /**
     * True from the cache service connecting until onStop unbinds it; it guards the unbindService
     * call so an unbound connection is not released twice.
     */
    private boolean cacheBound;
    /**
     * A single Toast reused by showToast, so a new message replaces the visible text instead of
     * queueing another toast behind it.
     */
    private Toast lastToast = null;
    /**
     * Tint of the play, pause, prev and next controls and colour of the title and time labels.
     * applyThemeColors replaces this starting value in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int activeColor = -536870913;
    /**
     * Tint of the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it by blending the toolbar style colour with activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Display rotation recorded at the end of onCreate; it stays -1 if no display was returned.
     */
    private int lastDisplayRotation = -1;

    /**
     * Reacts to AudioService binding. It takes the service from the binder's reference, refreshes
     * the seek bar, restarts blinking when playback is paused, and then reconciles playlists. An
     * empty service playlist is replaced by this screen's list, while a service list that isSameAs
     * ours is adopted by the activity and the adapter so that one instance, with the service's
     * state, is shown and later saved.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the bound binder is a ServiceBinder whose referenced service is an
            // AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // updateSeekBar reads audioService, so it must follow the assignment; it also chooses
            // between the play and pause buttons.
            updateSeekBar();
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                // The running flag keeps the blink runnable from being posted a second time when
                // the timer is already active.
                if (blinkTimer != null) {
                    if (!blinkTimer.running) {
                        blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                        blinkTimer.running = true;
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // if the service doesn't have a playlist
                // or the playlists are different content, use our new playlist
                if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
                    // Resetting startIndex and turning autoStart off hands over the list without a
                    // play command; playback only begins through the explicit play intents below
                    // or elsewhere.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // compare content with incoming playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // replace playlist in activity so playlist will get saved
                        playlist = servicePlaylist;
                        // Same reset as for an empty service list, applied after the activity
                        // switched to the service's instance.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // replace playlist in adapter
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.updatePlaylist(servicePlaylist);
                        }
                    }
                }

                // pendingStartPlayback is cleared in onCreate and also consumed by
                // refreshPlaylistView; whichever of the two paths runs first with both a playlist
                // and a service starts track 0.
                if (pendingStartPlayback) {
                    playTrackAt(0);
                    pendingStartPlayback = false;
                }
            }

            // The icons are drawn from the saved preferences, not from the service's playlist.
            updateShuffleAndRepeatIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Set by serviceConnection and cleared in onDestroy. Its uses are guarded by a null check or
     * follow isCurrentPlaylistActive, which returns false when the service is null.
     */
    private AudioService audioService;

    /**
     * serviceBindRequested stops onStart from binding again while a bind is still in flight;
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioReceiver;

    /**
     * AudioServiceReceiver handles the broadcast messages send by the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is matched against its full string; an action not listed below falls
            // through without effect.
            String action = intent.getAction();

            // if current playlist is not active, ignore all actions from service
            if (!isCurrentPlaylistActive()) {
                // Broadcasts describe whatever list the service is playing, so while another
                // screen's list is active this screen's title, seek bar and buttons stay
                // untouched.
                return;
            }

            if ("com.evnotro.sebnemferahsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evnotro.sebnemferahsongs.extra.STATE");
                intent.getIntExtra("com.evnotro.sebnemferahsongs.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so the service must send a valid
                // PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // A track is loading: show its title, switch to the pause button, stop any
                    // blinking and reset the progress to 0:00 before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getCurrentTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        // if the blink timer is running stop it
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
                            blinkTimer.running = false;
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // when starting playing reset the seekBar and currentTimeView
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updateSeekBar sets the bar's maximum from the duration and restarts the
                        // once-a-second progressUpdater while playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        // if the blink timer is running stop it
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
                            blinkTimer.running = false;
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so a broadcast arriving afterwards has to look the
                        // view up again.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // if the blink timer is running stop it
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
                            blinkTimer.running = false;
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // blank the title only if the status text is not already set to "No Track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        // The blink timer toggles currentTimeView visibility while paused;
                        // Preparing, Playing and Stopped cancel it and force the label visible
                        // again.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (!blinkTimer.running) {
                                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                                blinkTimer.running = true;
                            }
                        }
                        break;

                    default:
                        break;
                }

                // update all rows so the playing state is shown
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.evnotro.sebnemferahsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the bar's maximum, which updateSeekBar
                    // takes from getDuration; 0 is used when the extra is absent.
                    final int seekPosition = intent.getIntExtra("com.evnotro.sebnemferahsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }

            } else if ("com.evnotro.sebnemferahsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evnotro.sebnemferahsongs.extra.NOW_PLAYING_TEXT");

                // with no now-playing text, display a standard text for that situation
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                    // otherwise if service is Stopped
                    // if status text already displays "No Track" leave it alone
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Example: with the service Stopped and statusText "T1", an incoming "T2"
                        // becomes an empty title; when statusText is null or equals no_track the
                        // incoming text is shown as sent.
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.evnotro.sebnemferahsongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evnotro.sebnemferahsongs.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the current title
                // in place.
                String nowPlayingText = intent.getStringExtra("com.evnotro.sebnemferahsongs.extra.ERROR_MESSAGE");
                if (nowPlayingText != null) {
                    setTrackTitle(nowPlayingText);
                }
            }
        }
    }

    /**
     * Listener for SetRingtoneService results, registered in onStart and unregistered in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnotro.sebnemferahsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evnotro.sebnemferahsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Listener for playlist-manager broadcasts, registered in onStart and unregistered in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The control views are looked up lazily and cached; onStop nulls seekBar and titleView so
     * they are fetched again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;

    /**
     * Only one of play and pause is visible at a time; updatePlayPauseButtons makes the choice.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Bound cache service, used directly for downloads, deletes and progress when present; when it
     * is null the same operations are sent as intents that start AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Reacts to AudioCacheService binding: it makes sure the service has this activity's cache
     * file loaded, then starts a CacheSyncTask that reconciles cache records with the playlist and
     * the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache file name carries this activity's class name, so each player activity
            // keeps its own cache data.
            String cacheFileName = "Audio298702_cache.dat";

            if (cacheFileName.length() > 0) {
                String loadedFileName = cacheService.loadedFileName;
                // No cache file loaded yet, so this activity's file is loaded directly.
                if (loadedFileName == null || loadedFileName.length() == 0) {
                    cacheService.loadCache(cacheFileName);
                } else  if (!cacheFileName.equals(loadedFileName)) {
                    // save the loaded cache first, then load this one
                    cacheService.pendingLoadFileName = cacheFileName;
                    cacheService.saveCache(loadedFileName);
                } else {
                    // This activity's file is already loaded, so any follow-up load name is
                    // cleared.
                    cacheService.pendingLoadFileName = "";
                }
            }

            // A fresh task runs each time the cache service connects, and onStop cancels it. owner
            // must be set before execute because doInBackground reads the activity through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio298702.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears the cache flag and drops the cache store reference when the service
            // connection is lost.
            cacheLoadTask = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible; blinkVisible records which way
     * the next run goes.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // progressUpdater runs once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself every 1000 ms only while isPlaying is true, so pausing
            // or stopping ends the loop; updateSeekBar starts it again.
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                int position = audioService.getPosition();
                // A position of -1 means the service has none; the label then falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks run there and may touch views and dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; it is set when a saved playlist
     * exists and kept across recreation.
     */
    private boolean needRefreshAction;
    // === Track Info ===
    TrackInfoTask trackInfoTask;
    // url whose track info could not be retrieved
    volatile String lastFailedUrl;
    /**
     * Track whose info is being gathered. onPrepareDialog for DIALOG_PROGRESS reads it to start
     * the task, and onSaveInstanceState parcels it so a recreated activity knows a fetch was under
     * way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The trackInfo fields hold the text of the info dialog: onTrackInfoReady fills them,
     * onPrepareDialog copies them into views, and onSaveInstanceState keeps them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, read from the live view in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from opening the info dialog until OK or cancel. While false, onPrepareDialog leaves
     * the info views untouched, and a restored true makes onCreate request the saved playlist with
     * a maximum age of 0.
     */
    boolean showingTrackInfo;
    String trackInfoMessage;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    // === End Track Info ===
    private boolean startProgressWhenReady; // ie show MenuItem as progressbar when available;
    /**
     * True when a saved playlist exists; it gates the save in onStop and the reload in onRestart,
     * and is kept across recreation.
     */
    private boolean playlistExpandable;

    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * trackList and layoutManager are set in onCreate before any playlist is handed to an adapter.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, kept so showRefreshAction and hideRefreshAction can expand or
     * collapse its action view; null when onCreateOptionsMenu removed it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Swatch colour last applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * A request to start track 0 once both the playlist and the service exist; onCreate sets it
     * false, and serviceConnection and refreshPlaylistView clear it after acting.
     */
    private boolean pendingStartPlayback;
    /**
     * The allow flags are checked when the track context menu is built and again when a choice is
     * handled; showShareButton decides whether the toolbar share item stays.
     */
    private boolean allowRingtoneAction = true;
    private boolean allowNotificationAction = true;
    private boolean allowAlarmAction = true;
    private boolean allowShareAction = true;
    private boolean showShareButton = true;
    /**
     * Which visibility the next blink run applies.
     */
    private boolean blinkVisible = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;

    /**
     * The activity's own playlist. It may be a different instance from the service's even when
     * isSameAs reports that the two match.
     */
    private Playlist playlist;
    /**
     * Cache store reference, dropped when the cache service disconnects.
     */
    private AudioCacheStore cacheLoadTask;
    /**
     * The running reconciliation task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the share text for one item: the title, then the non-blank artist, album and year in
     * parentheses joined by ", ", then the uri after a space when hasUri is true. Example: title
     * "T", artist "A", no album, year "Y" and uri "u" give "T (A, Y) u", wrapped by the
     * listening_to string. With no title only the uri is used, and a null item gives an empty
     * inner text.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String listeningTo = "";
        String artist;
        String album;
        String year;
        boolean hasArtist, hasAlbum, hasYear;
        if (item != null) {
            listeningTo = item.title;
            if (listeningTo != null && listeningTo.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                // only include detailed album information if there is any
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo += " (";

                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum) {
                            listeningTo += ", " + album;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningTo += album;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }

                // if there is a uri, append it to the listeningTo
                if (item.hasUri()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    listeningTo = item.uri;
                } else {
                    listeningTo = "";
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * ensures permission to save files, starts the request if it is required
     * @param permissionRequest   the request code, which also selects the sound type
     * @param itemIndex   the index of the item that a file is being requested
     */
    private void ensurePermissionThenSet(final int permissionRequest, final int itemIndex) {
        // The pending fields are stored first because the rationale dialog and
        // onRequestPermissionsResult read them later.
        pendingPermissionRequest = permissionRequest;
        pendingItemIndex = itemIndex;
        // make sure the user has granted permission to save the file
        int permissionCheck =
                android.support.v4.content.ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // if permission had not been granted
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // if permission has been denied previously
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK opens the system dialog with the stored request code; cancel, any other
                // button and dismissal all drop the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system permission request dialog
                                ActivityCompat.requestPermissions(Audio298702.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };

                // The rationale is shown only after an earlier denial; a first request goes
                // straight to the system dialog in the branch below.
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // Show the system permission request dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        }
        else {
            // otherwise already has permission, so just set sound
            switch (permissionRequest) {
                // Request codes map 1 to ringtone, 2 to notification and 3 to alarm, matching the
                // context-menu group ids; any other code sets nothing but still clears the pending
                // state.
                case 1:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * requests a restore of the last saved playlist
     * @param acceptableAge   the number of milliseconds before a saved expanded playlist is too old to use
     */
    private void requestPlaylistLoad(final long acceptableAge) {
        // The manager service reads the file name and maximum age from the extras;
        // PlaylistManagerReceiver installs a loaded list, or asks for an expand on
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.action.LOAD",
                null, this, Audio298702_PlaylistManager.class);
        intent.putExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.FILENAME",
                "Audio298702_playlist.json");
        intent.putExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                acceptableAge);
        startService(intent);
    }

    /**
     * Fills the info fields from the item and the fetched TrackInfo. With null info, or the
     * instance TrackInfo.empty() returns, compared by reference, only the title is used and the
     * listener text is cleared. Otherwise a non-empty description is appended after a blank line,
     * and the listener text lists status, current and unique listeners, peak, maximum and bitrate,
     * one per line. Artist, album and year are always cleared, so those dialog rows are hidden.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackInfo info) {
        if (info == null || info == TrackInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // The platform line separator, "\n" on Android, separates the lines of the dialog
            // text.
            String newline = System.getProperty("line.separator");
            if (info.getDescription().length() > 0) {
                trackInfoTitle = item.title +
                        newline + newline +  info.getDescription();
            } else {
                trackInfoTitle = item.title;
            }

            String status = info.online ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + newline +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The item's own description always fills the description row, whatever the fetch
        // returned.
        trackInfoDescription = item.description;
    }

    /**
     * Called from the task callbacks. It clears the task state at once, then on the UI thread
     * closes the progress dialog, fills the fields and opens the info dialog scrolled to the top.
     */
    void onTrackInfoReadyPost(
            final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismissDialog, so the next
                    // showDialog(DIALOG_PROGRESS) calls onCreateDialog again and builds a fresh
                    // spinner.
                    removeDialog(DIALOG_PROGRESS);

                    onTrackInfoReady(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields that were just
                    // filled into the dialog views.
                    showDialog(DIALOG_TRACK_INFO);

                    // An empty result remembers the url, so it is not asked again.
                    if (info == TrackInfo.empty() && isNotLastFailedUrl(item.uri)) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    // The steps of onTrackInfoReadyPost, for the TrackInfo* callbacks.
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Only the stored scroll is reset; the dialog scrolls to it the next time onPrepareDialog runs
     * with a description present.
     */
    void refreshTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    void updateTrackInfoViews() {
        // The next showDialog builds the dialog afresh from the fields just set.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * SHUFFLE changes only the tint, to activeColor; SEQUENTIAL and any other mode reset the
     * drawable and tint it inactiveColor.
     */
    private void updateShuffleIcon(final Playlist.PlaylistOrderMode orderMode) {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (orderMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies an order mode to both the activity's and the service's playlist, refreshes the icon,
     * stores the mode under PLAYLIST_MODE and shows the toast when a message is given.
     */
    private void setShuffleMode(final Playlist.PlaylistOrderMode orderMode, final String toastMessage) {
        // update the playlist in the activity
        if (playlist != null) {
            playlist.orderMode = orderMode;
            // Shuffling the activity's list first produces the shuffleOrder that the service list
            // can reuse below.
            if (orderMode == PlaylistOrderMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update the playlist in the service
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.orderMode = orderMode;
            if (orderMode == PlaylistOrderMode.SHUFFLE) {
                // if the current playlist already has a random sequence and both playlists have
                // the same length or servicePlaylist has no items, put the current playlist's
                // order into the servicePlaylist
                boolean useExisting = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        // Example: an activity order of 10 entries and a service list of 10 items
                        // means the order is copied; a service list of 9 items gets its own
                        // shuffle instead.
                        if (servicePlaylist.items == null ||
                                servicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                            // copy the array so a reshuffle only updates one playlist
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            useExisting = true;
                        }
                    }
                }
                // otherwise if existing order array was not found or not usable, reshuffle
                if (!useExisting) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(orderMode);

        // save selection
        SharedPreferences settings =
                getSharedPreferences("com.evnotro.sebnemferahsongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                // The enum name is stored; getOrderModeFromPrefs turns it back with valueOf, so
                // renaming a PlaylistOrderMode constant would break saved settings.
                preferencesEditor.putString("PLAYLIST_MODE", orderMode.name());
                // commit writes before returning, so a read straight after sees the new mode.
                preferencesEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and any unknown mode show the plain repeat icon tinted inactive, ALL_TRACKS shows the
     * same icon tinted active, and ONE_TRACK switches to the repeat-one icon tinted active.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(
                            ThemeUtils.getThemeColor(Audio298702.this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, refreshes the icon and stores
     * the mode under REPEAT_MODE, where getSavedRepeatMode and the options menu read it back.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // save selection
        SharedPreferences settings =
                getSharedPreferences("com.evnotro.sebnemferahsongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers a dismissal that presses no button.
     */
    private void showPermissionRationale(
            final String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        // cancel button
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playing and this screen's list is the service's; in every other case
     * play shows, so playback from another screen leaves this screen offering play.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying && isCurrentPlaylistActive()) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying && isCurrentPlaylistActive()) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null url or for the url recorded in lastFailedUrl.
     */
    private boolean isNotLastFailedUrl(String currentUrl) {
        // Example: with lastFailedUrl "u", "u" gives false, "v" gives true and null gives false;
        // while lastFailedUrl is null every non-null url gives true.
        return  (!(currentUrl == null || currentUrl.equals(lastFailedUrl)));
    }

    /**
     * requests permission to write system settings
     * @param permissionRequest   the request code, which also selects the sound type
     * @param itemIndex   the index of the item that a file is being requested
     */
    private void requestWriteSettingsPermission(final int permissionRequest, final int itemIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show the system settings screen for this app
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this app only.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent,
                                REQUEST_SYSTEM_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Hands a list loaded by the manager to the service without disturbing playback. When the
     * activity's list differs from the service's, by reference and by all compared fields, the
     * loaded list is used only if isSameAs matches it to the service list; its current index then
     * moves to the service's now-playing track, found first by equals and then by case-insensitive
     * uri. A non-matching list is dropped. The service's playback state is copied onto the list
     * before setPlaylist.
     */
    private void setPlaylistFromManager(final Playlist loadedPlaylist) {
        if (audioService == null) {
            return;
        }

        // if loadedPlaylist is valid
        if (loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // if servicePlaylist is valid
            if (servicePlaylist != null) {
                boolean playlistUnchanged = false;
                Playlist.initialize();
                if (playlist == servicePlaylist) {
                    playlistUnchanged = true;
                } else if (playlist instanceof Playlist) {
                    if (EqualityUtils.equal(servicePlaylist.creationType, playlist.creationType) &&
                            EqualityUtils.equal(servicePlaylist.playlistId, playlist.playlistId) &&
                            EqualityUtils.equal(servicePlaylist.sourceClassName, playlist.sourceClassName) &&
                            EqualityUtils.equal(servicePlaylist.folder, playlist.folder) &&
                            EqualityUtils.equal(servicePlaylist.orderMode, playlist.orderMode) &&
                            EqualityUtils.equal(servicePlaylist.titles, playlist.titles) &&
                            EqualityUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) &&
                            EqualityUtils.equal(servicePlaylist.trackTypes, playlist.trackTypes) &&
                            EqualityUtils.equal(servicePlaylist.items, playlist.items) &&
                            EqualityUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
                        playlistUnchanged = true;
                    }
                }

                // if local playlist is changed
                if (!playlistUnchanged) {
                    // if servicePlaylist and incoming playlist are the same
                    if (servicePlaylist.isSameAs(loadedPlaylist)) {
                        int previousIndex = servicePlaylist.getCurrentIndex();
                        // if servicePlaylist's current index is invalid,
                        // or if its item does not match the service's current item
                        // try to find the current item to use its new index as currentIndex
                        if (previousIndex == -1 ||
                                !AudioItem.isSameTrack(
                                        servicePlaylist.getItem(previousIndex),
                                        audioService.getCurrentItem())) {
                            AudioItem nowPlaying = audioService.getCurrentItem();
                            if (nowPlaying != null) {
                                previousIndex = -1;
                                if (loadedPlaylist.items != null && nowPlaying != null) {
                                    int itemCount = loadedPlaylist.items.size();
                                    for (int i = 0; i < itemCount; i++) {
                                        if (nowPlaying.equals(loadedPlaylist.items.get(i))) {
                                            previousIndex = i;
                                            break;
                                        }
                                    }
                                }
                                // if exact match failed, try to find the uri in the loadedPlaylist
                                if (previousIndex == -1) {
                                    String uri = nowPlaying.uri;
                                    if (loadedPlaylist.items != null && uri != null) {
                                        int itemCount = loadedPlaylist.items.size();
                                        for (int i = 0; i < itemCount; i++) {
                                            // Example: a now-playing uri "A.mp3" matches an item
                                            // whose uri is "a.mp3".
                                            if (uri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
                                                previousIndex = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                previousIndex = -1;
                            }
                        }

                        // Only an index the loaded list accepts through hasItem is applied; a
                        // track that was not found leaves the list's own current index.
                        if (loadedPlaylist.hasItem(previousIndex)) {
                            loadedPlaylist.setCurrentIndex(previousIndex);
                        }
                    } else {
                        // The loaded list does not match what the service plays, so the service
                        // keeps its current list.
                        return;
                    }
                }

                // copy the service's playback state
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // set the new list into the service
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(final String message) {
        // A null or empty message shows nothing and leaves the reused toast untouched.
        if (message != null && message.length() > 0) {
            if (lastToast == null) {
                lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (lastToast != null) {
                lastToast.setText(message);
                lastToast.show();
            }
        }
    }

    // called from onCreate and when the toolbar swatch is ready
    private void applyThemeColors(final int fallbackColor) {
        // use the given color if defined, otherwise take it from the toolbar theme
        if (fallbackColor == -1) {
            // With -1 the toolbar_theme style colour is used, and if that attribute is missing
            // activeColor keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int resolved = ThemeUtils.resolveThemeStyle(this, toolbarTheme);
                activeColor = ThemeUtils.getStyleColor(resolved);
            }
        } else {
            activeColor = fallbackColor;
        }

        // blend active color with toolbar base color
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int resolved = ThemeUtils.resolveThemeStyle(this, toolbarTheme);
            inactiveColor = ThemeUtils.blendColors(resolved, activeColor);
        }

        // Transport controls and the title and time text take the active colour; shuffle and
        // repeat start inactive, and updateShuffleIcon and updateRepeatIcon retint them when a
        // mode is on.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // set the repeat mode indicator
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, an item at the index, a
     * non-stream source, and a phone when a ringtone is asked for; each failure shows its own long
     * toast. Success hands the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService.
     */
    private void setItemAsSound(final int itemIndex, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.hasItem(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (!item.source.isStream()) {
                        // isPhone is true when there is no TelephonyManager or the phone
                        // type is not PHONE_TYPE_NONE. Ringtones are therefore refused only on
                        // devices that report no phone radio.
                        if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evnotro.sebnemferahsongs.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evnotro.sebnemferahsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evnotro.sebnemferahsongs.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio298702.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio298702.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio298702.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio298702.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Selects the index in the activity's playlist. If the adapter's list holds an item there and
     * a service reference exists, the activity's list becomes the service's and the play action is
     * sent with TRACK_INDEX. When the reference exists but the binding has dropped, the same
     * intent is used to bind again.
     */
    private void playTrackAt(final int index) {
        // set currentIndex in the activity's playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Without an adapter, or without an item at the index, only the current index changes.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            // make sure item is in the adapter's playlist
            if (playlistAdapter.playlist != null) {
                item = playlistAdapter.playlist.getItem(index);
            }
            if (item != null) {
                // put the list we use in the service
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.evnotro.sebnemferahsongs.extra.TRACK_INDEX", index);
                    startService(intent);

                    // clear titleView so it gets looked up again
                    titleView = null;
                    // updateSeekBar sets the title only while titleView is null, so the reset
                    // above lets the new track's title appear through it.
                    if (!serviceBound) {
                        serviceBindRequested = true;

                        // bind to the service now
                        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        updateSeekBar();
                    }
                }
            }
        }
    }

    private void setCurrentTimeText(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void updateShuffleAndRepeatIcons() {
        // Both icons are drawn from the saved preferences, so they follow the last saved choice.
        updateShuffleIcon(getOrderModeFromPrefs());
        updateRepeatIcon(getSavedRepeatMode());
    }

    private static String getEventName() {
        // Gives "audio_event" from ACTIVITY_TYPE.
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void setTrackTitle(final String text) {
        // statusText is updated even when the view is missing, so saved state and the no-track
        // checks see the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the manager to rebuild the list from the four track resource arrays and save it to the
     * JSON file. The builder, carrying id, order and repeat modes and the source class, is placed
     * with setCurrentPlaylist before startService. The result comes back as PLAYLIST_EXPANDED, or
     * ERROR with a status.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent(
                "com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio298702_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        // The same id is used for the list onCreate builds straight from resources.
        builder.playlistId = "Audio298702/playlist_780915_679314_298702";
        builder.creationType = PlaylistCreationType.AUTOMATIC;
        builder.orderMode = getOrderModeFromPrefs();
        builder.repeatMode = getSavedRepeatMode();
        builder.sourceClassName = this.getClass().getName();
        Audio298702_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.evnotro.sebnemferahsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio298702_track_files);
        intent.putExtra(
                "com.evnotro.sebnemferahsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio298702_track_titles);
        intent.putExtra(
                "com.evnotro.sebnemferahsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio298702_track_descriptions);
        intent.putExtra(
                "com.evnotro.sebnemferahsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio298702_track_types);
        intent.putExtra(
                "com.evnotro.sebnemferahsongs.PlaylistManager.extra.FILENAME",
                "Audio298702_playlist.json");
        intent.putExtra(
                "com.evnotro.sebnemferahsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // swap refresh MenuItem for an indeterminate ProgressBar
        showRefreshAction();
    }

    /**
     * Gives playlist to the adapter, creating the adapter on first use, scrolls to the saved row,
     * and then consumes pendingStartPlayback.
     */
    private void refreshPlaylistView() {
        if (trackList != null) {
            // give the new playlist to the adapter
            PlaylistAdapter adapter;
            if (trackList.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist);
                trackList.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.updatePlaylist(playlist);
                }
            }

            // scroll to last saved position in list
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingStartPlayback && playlist != null && audioService != null) {
                boolean playlistUnchanged = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist)) {
                    playlistUnchanged = true;
                }

                // Example: a service paused on this same list starts nothing, so the user can
                // resume where they stopped; a service paused on another list, or stopped, starts
                // track 0 of this one.
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playlistUnchanged)) {
                    playTrackAt(0);
                }
                pendingStartPlayback = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. A stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings =
                getSharedPreferences("com.evnotro.sebnemferahsongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString(
                            "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // if no repeat mode could be found from settings, use the playlist's value
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; a stored name that is not a
     * PlaylistOrderMode constant makes valueOf throw IllegalArgumentException.
     */
    private PlaylistOrderMode getOrderModeFromPrefs() {
        PlaylistOrderMode orderMode = null;
        SharedPreferences settings =
                getSharedPreferences("com.evnotro.sebnemferahsongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            orderMode = PlaylistOrderMode.valueOf(
                    settings.getString(
                            "PLAYLIST_MODE",
                            PlaylistOrderMode.SEQUENTIAL.name()));
        }

        // if no order mode could be found from settings, use the playlist's value
        if (orderMode == null) {
            if (playlist != null) {
                orderMode = playlist.orderMode;
            } else if (audioService != null) {
                orderMode = audioService.getOrderMode();
            } else {
                orderMode = PlaylistOrderMode.SEQUENTIAL;
            }
        }

        return orderMode;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible, plus
     * the playlist's playback state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == ListView.INVALID_POSITION) {
                firstIndex = 0;
            }

            // save index and playback state
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor preferencesEditor = settings.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        preferencesEditor.putString(
                                "playerState",
                                playlist.playbackState.name());

                        preferencesEditor.putInt(
                                "currentTrack", playlist.getCurrentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * False when the service or playlist is missing; otherwise isSameAs decides, so two separate
     * instances can count as active.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23, Build.VERSION_CODES.M, there is no separate grant, so the answer is true.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If Android M or greater
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // ------- start refresh action support code -------
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    // ------- end refresh action support code -------

    private void updateSeekBar() {
        // Always looked up fresh, since the view may have been replaced after onStop.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out setProgress calls from the updater and broadcasts,
                        // which would otherwise seek the player to where it already is; a drag
                        // while another list is active only moves the label.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The list travels through the manager's static current-playlist slot, set before
     * startService; only the file name goes into the intent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.action.SAVE",
                null, this, Audio298702_PlaylistManager.class);
        intent.putExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.FILENAME",
                "Audio298702_playlist.json");
        Audio298702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView's no-position value -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.hasItem(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtoneAction && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio298702_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array is searched in onCreate to find parentClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ThemeHelper with the "material" key.
        return sThemeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if system write permission was granted
        if (requestCode == REQUEST_SYSTEM_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                // if there was a pending permission request
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    ensurePermissionThenSet(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                // clear pending request
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * handles clicks on the player controls
     * @param view  the view that was clicked
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId ==  R.id.play) {
                if (audioService != null) {
                    // With a service present, play switches playback to this screen's list at its
                    // current index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evnotro.sebnemferahsongs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evnotro.sebnemferahsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId ==  R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId ==  R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId ==  R.id.prev) {
                // When this list is not the one playing, prev and next only move the selection in
                // the activity's list and redraw it; nothing plays.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // update whole list in case current highlighted track changed
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio298702.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId ==  R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // update whole list in case current highlighted track changed
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio298702.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId ==  R.id.indicator_shuffle) {
                // The tap toggles from the saved mode, not from the icon's look.
                PlaylistOrderMode mode = getOrderModeFromPrefs();

                // if shuffle icon is inactive, user requested shuffle
                if (mode == PlaylistOrderMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(PlaylistOrderMode.SHUFFLE, message);
                } else {        // if shuffle icon is active, user requested disable shuffle
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(PlaylistOrderMode.SEQUENTIAL, message);
                }
            } else if (viewId ==  R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                String message;
                Playlist.RepeatMode nextRepeatMode;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; an unknown mode
                // returns without changing anything.
                switch (repeatMode) {
                    case OFF:
                        nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        nextRepeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }

                setRepeatMode(nextRepeatMode, message);
            }
        }
    }

    /**
     * receives the choices of the track context menu
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        int itemIndex = menuItem.getItemId();

        // if id is valid
        if (itemIndex != ListView.INVALID_POSITION) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Sound actions first need write-settings access on API 23 and above, then
                    // storage permission; each step resumes the next with the same request code
                    // and position.
                    if (allowRingtoneAction) {
                        // ask user if ok to write to system settings if necessary
                        if (canWriteSystemSettings()) {
                            ensurePermissionThenSet(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (allowNotificationAction) {
                        // ask user if ok to write to system settings if necessary
                        if (canWriteSystemSettings()) {
                            ensurePermissionThenSet(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (allowAlarmAction) {
                        // ask user if ok to write to system settings if necessary
                        if (canWriteSystemSettings()) {
                            ensurePermissionThenSet(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;

                case 4:
                    if (allowShareAction) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                // Reuses the item-based text builder, so the shared track need not
                                // be the one playing.
                                String listeningTo = buildNowPlayingText(item);

                                // if listeningTo is still blank, use the app name
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            AppNames.getAppName(this, parentClassIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio298702.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Info starts by showing the progress dialog; its onPrepareDialog picks the
                    // fetch task from pendingTrackInfoItem.
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(itemIndex);
                    }
                    if (item != null) {
                        item.source.isStream();
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                    break;

                // Cases 11 and 12 queue a download of a cacheable, non-stream item, through the
                // bound cache service or, when unbound, by a DOWNLOAD intent. 11 asks for autoplay
                // and 12 does not.
                case 11:
                    if (playlist != null) {
                        item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (item.isCacheable() && !item.source.isStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true);
                                } else {
                                    Intent cacheIntent =
                                            new Intent("com.evnotro.sebnemferahsongs.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra("com.evnotro.sebnemferahsongs.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.evnotro.sebnemferahsongs.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (item.isCacheable() && !item.source.isStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, false);
                                } else {
                                    Intent cacheIntent =
                                            new Intent("com.evnotro.sebnemferahsongs.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra("com.evnotro.sebnemferahsongs.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.evnotro.sebnemferahsongs.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service to read the item's state, so
                    // nothing happens without it.
                    if (playlist == null || cacheService == null) {
                        break;
                    }
                    item = playlist.getItem(itemIndex);
                    // if item is valid, cancel its download
                    if (item != null) {
                        String uri = item.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItemState cacheState = cacheService.cache.getStatus(uri);
                            // Only an item whose cache state is DOWNLOADING sends CANCEL to
                            // FileDownloader, started through the cache service's context.
                            if (cacheState != CacheItemState.QUEUED && cacheState == CacheItemState.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.evnotro.sebnemferahsongs.FileDownloader.action.CANCEL", null,
                                        cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.evnotro.sebnemferahsongs.extra.FROM_URI", uri);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service or, when unbound, a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.evnotro.sebnemferahsongs.AudioCache.action.DELETE", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.evnotro.sebnemferahsongs.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cases 14 and 15 both play the chosen track and touch the analytics getters, as a
                // row tap does.
                case 14:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Cases 16 and 17 act only when this list is the service's: they select the item,
                // reset startIndex and autoStart, then send pause (16) or stop (17).
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.selectItem(itemIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.selectItem(itemIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Restarts the chosen track's progress: in the active list the service seeks to 0
                // and the cache progress resets; otherwise only the cache progress resets. Either
                // way the list is redrawn.
                case 18:
                    boolean viewChanged = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.selectItem(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            // reset the cache item's progress
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                            }

                            // trigger a data change so the selected track is highlighted
                            viewChanged = true;
                        } else if (cacheService != null) {
                            // set the cache item's progress to 0%
                            cacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                            viewChanged = true;
                        }
                    }

                    if (viewChanged) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                default :
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio298702_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady looks up R.id.music_controls.
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            // A null inflate result hides the stub.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // get the playButton and wire up listeners
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // get the pauseButton and wire up listeners
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // register for shuffle icon taps
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // register for repeat icon taps
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        trackList = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that the list's own size does not depend on adapter
        // content.
        trackList.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(layoutManager);

        // determine the index of the current activity in the list of parent activities
        if (parentClassIndex == -1) {
            // Example: with package p and an array entry "Audio298702", the class name
            // "p.Audio298702" matches and gives that entry's index.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String activityName = getClass().getName();
            String prefix = getPackageName() + ".";
            parentClassIndex = -1;
            for (int i = 0, n = classNames.length; i < n; i++) {
                if (activityName.equals(prefix + classNames[i])) {
                    parentClassIndex = i;
                    break;
                }
            }
        }

        // True only when the saved state carried a pending track-info item; it then makes the
        // playlist load below use a maximum age of 0.
        boolean isSavedInstanceStateLoaded = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // The "LastBad7Html" key holds lastFailedUrl across recreation.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // if user is still waiting on track info to load
            if (pendingTrackInfoItem != null) {
                isSavedInstanceStateLoaded = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags restore the refresh-menu state so a spinner or refresh item survives
            // rotation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so nothing starts playing by itself until something sets it.
        pendingStartPlayback = false;

        // if a load operation is already in progress
        if (Audio298702_PlaylistManager.isLoading(this)) {
            // if not loading savedInstance (not loading from memory)
            if (savedInstanceState == null) {
                // On a fresh start during a running load, the refresh item and expandability
                // follow whether a saved playlist exists.
                needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);
            }

            // A running expand shows its spinner again, or defers it until the menu exists.
            if (Audio298702_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                long acceptableAge;
                // A restored info dialog or a pending fetch asks for a maximum age of 0; a normal
                // start accepts a saved list up to 86,400,000 ms, one day.
                if (showingTrackInfo || isSavedInstanceStateLoaded) {
                    acceptableAge = 0;
                } else {
                    acceptableAge = 24 * 60 * 60 * 1000;
                }
                requestPlaylistLoad(acceptableAge);
            } else {
                // With no saved playlist, one is built synchronously from the four resource arrays
                // and shown at once.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.playlistId = "Audio298702/playlist_780915_679314_298702";
                builder.sourceType = BuilderSourceType.RESOURCES;
                Resources resources = getResources();
                builder.setResources(
                        resources.getStringArray(R.array.Audio298702_track_files),
                        resources.getStringArray(R.array.Audio298702_track_titles),
                        resources.getStringArray(R.array.Audio298702_track_descriptions),
                        resources.getStringArray(R.array.Audio298702_track_types));
                builder.creationType = Playlist.PlaylistCreationType.AUTOMATIC;
                builder.orderMode = getOrderModeFromPrefs();
                builder.repeatMode = getSavedRepeatMode();
                builder.sourceClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // set so volume up and down affect music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into the contentAdLayout container of the content view.
        LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, linearLayout);

        // The cast assumes WINDOW_SERVICE returns a WindowManager, which the platform guarantees
        // for an activity.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme; onToolbarSwatchReady
        // calls it again later with the swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                // dialog title
                alertDialogBuilder.setTitle(R.string.track_info_dialog_title);

                dialog = alertDialogBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // stops filling the views and onCreate stops forcing a fresh
                                // playlist load.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                // show a progress bar with cancel button
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task the cancel leaves the pending item and the dialog
                        // as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // use my own share icon
        if (showShareButton) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // if an expand was started before the menu was ready
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean recognized = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The scroll uses the service's current index, which addresses this list's rows
                // when isCurrentPlaylistActive holds.
                if (isCurrentPlaylistActive() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                    break;
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // save state (especially shuffle and repeat settings)
                savePlaybackState();

                // The expand rebuilds the list from resources, and PlaylistManagerReceiver
                // installs the result.
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Respond to a user selecting "Off" for their repeat mode
            case R.id.repeat_mode_off:
                // Repeat choices from the menu are applied only when a playlist exists; otherwise
                // the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    recognized = false;
                }
                break;
            // Respond to a user selecting "Repeat One Track"
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    recognized = false;
                }
                break;
            // Respond to a user selecting "Repeat All Tracks"
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    recognized = false;
                }
                break;
            // Respond to a user selecting "Shuffle: Off" for their playlist
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrderMode.SEQUENTIAL, null);
                recognized = false;
                break;
            // Respond to a user selecting "Shuffle: On"
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrderMode.SHUFFLE, null);
                recognized = false;
                break;
            // Respond to a user clicking stop button in the options menu
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                // Share text comes from the service's current title and uri when a track is
                // loaded, else from the activity's current item, else from the app name.
                String listeningTo = "";
                // if a song is currently loaded
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    // if title is not blank and title does not equal "No Track"
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    // if there is a uri, append it to the listeningTo
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int selectedPosition = playlist.getCurrentIndex();
                    if (selectedPosition != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        listeningTo = buildNowPlayingText(currentItem);
                    }
                }

                // Fallback when no title or uri was found: the listening_to text with the app
                // name.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppNames.getAppName(this,
                                    parentClassIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;
            default :
                recognized = false;
                break;
        }

        return recognized || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // After OK or cancel the views are left as they were.
            if (!showingTrackInfo) {
                return;
            }

            if (trackInfoView != null) {
                TextView titleText =
                        trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // if artist exists, show details fields
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {    // otherwise hide other details fields
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                // if album exists, show details fields
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {    // otherwise hide other details fields
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                // if year exists, show details fields
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {    // otherwise hide other details fields
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        trackInfoView.findViewById(R.id.description_text);
                // if description exists, show it
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's views are laid
                            // out and the text has its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {    // hide the description
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Captured in a final local so the callbacks report the item that started the fetch.
            final AudioItem trackItem = pendingTrackInfoItem;

            if (trackItem != null) {
                // Streams use MetadataFetchTask on the url, local asset files use
                // LocalTrackInfoTask on an AssetFileDescriptor, and other non-stream items use
                // RemoteTrackInfoTask on the uri; all report through onTrackInfoReadyPost.
                if (trackItem.source.isStream()) {
                    String currentUrl = trackItem.uri;
                    // Metadata is fetched only for a non-null url that differs from
                    // lastFailedUrl. Otherwise the dialog opens at once with only the title.
                    if (isNotLastFailedUrl(currentUrl)) {
                        // Stored again so a recreation during the fetch still knows one was under
                        // way.
                        pendingTrackInfoItem = trackItem;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo info) {
                                onTrackInfoReadyPost(trackItem, info);
                            }
                        };
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{currentUrl});
                    } else {
                        // A url that failed before skips the fetch and shows the title-only dialog
                        // at once.
                        onTrackInfoReadyPost(trackItem, TrackInfo.empty());
                    }
                } else {
                    String trackName = trackItem.uri;
                    pendingTrackInfoItem = trackItem;

                    TrackInfoTask.Callback localItemCallback = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo info) {
                            onTrackInfoReadyPost(trackItem, info);
                        }
                    };
                    if (trackItem.isLocal()) {
                        LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(localItemCallback);
                        trackInfoTask = localTrackInfoTask;
                        try {
                            String fileName = trackName;
                            String folder = playlist.folder;
                            // Example: folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder opens "a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                            localTrackInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // An unreadable asset shows the title-only dialog, as an empty result
                            // does, but lastFailedUrl is not recorded.
                            e.printStackTrace();
                            // notify that track info task failed
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        onTrackInfoReady(trackItem, TrackInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(localItemCallback);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{trackName});
                    }
                }
            } else if (uiHandler != null) {
                // With no item to fetch, the progress dialog is removed on the next pass of the UI
                // thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // figure out which option should be selected (shuffle on or off)
                PlaylistOrderMode mode = getOrderModeFromPrefs();
                int id = mode == PlaylistOrderMode.SEQUENTIAL ?  R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // clear pending request
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio298702_PlaylistManager.readStatus(this);

            // if playlist status is expanded
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackType(this);

        // Both binds sit under one guard; serviceBindRequested is set first so a second onStart
        // before the connection arrives does not bind again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.evnotro.sebnemferahsongs.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.evnotro.sebnemferahsongs.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // listen for broadcasts from the audio service
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnotro.sebnemferahsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioReceiver, intentFilter);
            }
        }

        // start listening for ringtone updates
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evnotro.sebnemferahsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, intentFilter);
            }
        }

        // start listening for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, intentFilter);
            }
        }

        // make sure SeekBars and buttons reflect current playing status
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio298702_PlaylistManager.isSaved(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // stop listening for audio service broadcasts
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // stop listening for ringtone set broadcasts
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // stop listening for playlist manager broadcasts
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear references to views
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int action, final int background) {
        // use the swatch color for the music controls if defined
        if (action != -1) {
            toolbarColor = action;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(background);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * handles all messages from PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided before playlist is replaced: the service list is overwritten only if it
                // was missing or matched the activity's old list.
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The saved modes override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrderMode orderMode = getOrderModeFromPrefs();

                Playlist loadedPlaylist = Audio298702_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    setPlaylistFromManager(playlist);

                    // refresh the list view
                    refreshPlaylistView();

                    // update the shuffle and repeat icons
                    updateShuffleAndRepeatIcons();

                    // Saving right after the load writes the list back with the preference modes
                    // applied.
                    savePlaylistFile();

                    // replace the service's playlist
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Only a load restarts the blink for a paused service; an expand does not.
                    if (audioService != null && isCurrentPlaylistActive() &&
                            audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            if (!blinkTimer.running) {
                                blinkTimer.handler.postDelayed(
                                        blinkTimer.runnable, blinkTimer.interval);
                                blinkTimer.running = true;
                            }
                        }
                    }
                }

            } else if ("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // send out the playlist expand request
                requestPlaylistExpand();
            } else if ("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same rule as for a load: decided against the activity's old list before it is
                // replaced.
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrderMode orderMode = getOrderModeFromPrefs();

                Playlist loadedPlaylist = Audio298702_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    setPlaylistFromManager(playlist);
                    refreshPlaylistView();
                    updateShuffleAndRepeatIcons();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // hide the refresh progress
                hideRefreshAction();
            } else if ("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only ERROR_EXPANDING has an effect, stopping the refresh spinner; valueOf throws
                // for an unknown status name.
                String statusName = intent.getStringExtra("com.evnotro.sebnemferahsongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files and the
     * player. For each item it clears downloaded when the file is missing or storage is
     * unavailable. With a service present it also starts queued downloads when NetworkState
     * allows, marks PLAYING or STREAMING items STOPPED once they no longer play here, and sets the
     * now-playing item to STREAMING, PLAYING or PAUSED. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist and
         * services through it on a background thread.
         */
        Audio298702 owner;

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Storage counts as available when mounted read-write or read-only, enough to
                // check that a file exists.
                boolean storageAvailable =
                        Environment.MEDIA_MOUNTED.equals(state) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean allowedToFetchFiles = NetworkState.isAllowed();
                // if a valid audioService exists
                if (owner.audioService != null) {
                    AudioItem nowPlaying;
                    boolean currentPlaylistIsActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    if (currentPlaylistIsActive) {
                        nowPlaying = owner.audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.empty();
                    }

                    int playlistSize = owner.playlist.getSize();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // determine if the item is now playing
                            boolean itemIsPlaying = false;
                            if (nowPlaying != null && item.uri != null && nowPlaying.uri != null) {
                                // Comparison is case-insensitive after normalizeUri, so "A.MP3"
                                // and "a.mp3" count as the same track.
                                String normalizedItemUri = AudioItem.normalizeUri(item.uri);
                                String normalizedPlayingUri = AudioItem.normalizeUri(nowPlaying.uri);
                                itemIsPlaying =
                                        normalizedItemUri.equalsIgnoreCase(normalizedPlayingUri);
                            }

                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // if an item is marked as downloaded, but the file is not present
                                if (cacheItem.downloaded &&
                                        !(storageAvailable &&
                                                owner.cacheService != null &&
                                                uri != null &&
                                                uri.length() > 0 &&
                                                new File(owner.cacheService.getFilePath(uri)).exists())) {
                                    // reset status
                                    owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                // if cacheItem is queued and allowed to fetch files
                                CacheItemState cacheState = cacheItem.state;
                                // A queued item is downloaded only when fetching is allowed and
                                // the item is cacheable and not a stream.
                                if (allowedToFetchFiles &&
                                        cacheState == CacheItemState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isStream()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItemState.PLAYING ||
                                        cacheState == CacheItemState.STREAMING) &&
                                        // if track is not playing in current playlist
                                        (!currentPlaylistIsActive || !itemIsPlaying)) {
                                    owner.cacheService.setStatus(uri, CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }

                            // set new status for current song
                            if (currentPlaylistIsActive && itemIsPlaying) {
                                // The now-playing item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped service
                                // leaves it alone.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked; play states
                    // are left alone.
                    int playlistSize = owner.playlist.getSize();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // if cacheItem was marked as downloaded, check that the file is in the cache
                                if (cacheItem.downloaded &&
                                        !(storageAvailable &&
                                                owner.cacheService != null &&
                                                uri != null &&
                                                uri.length() > 0 &&
                                                new File(owner.cacheService.getFilePath(uri)).exists())) {
                                    // if file has been deleted, reset downloaded status
                                    owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed for the raw AsyncTask result; onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && owner.trackList != null) {
                    RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                    if (adapter == null) {
                        return;
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
