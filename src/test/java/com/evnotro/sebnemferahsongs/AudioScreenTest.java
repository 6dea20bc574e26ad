/*
 * Drives the audio screen under Robolectric the way a user would, and checks both the views and
 * the AudioService behind them. Each test fakes MediaPlayer durations, builds the activity and
 * gives the ServiceHost a turn. It then lays the window out at 480x800 and acts through row
 * clicks, buttons, menu items and the main looper's clock. The host, controller and activity
 * fields are shared by a test's steps. A test that rebuilds the screen must reassign activity,
 * because view() always looks views up there.
 */
package com.evnotro.sebnemferahsongs;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The audio screen as a user works it: list, row taps, controls, modes, share, rotation. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    private final ServiceHost host = ServiceHost.get();
    private ActivityController<Audio298702> controller;
    private Audio298702 activity;

    @Before
    public void open() throws Exception {
        // Every data source gets a 60000 ms track with no preparation delay, so a track shows
        // "1:00" and idle(60000) plays it to completion.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // This one source overrides the default with 3723000 ms, which is 3723 s or 62 min 3 s,
        // and shows as "1:02:03".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8080/audio/track2.wav"),
                new ShadowMediaPlayer.MediaInfo(3723000, 0));
        controller = Robolectric.buildActivity(Audio298702.class).setup();
        activity = controller.get();
        // The host runs once after setup so the service the screen started can settle before any
        // view is read.
        host.run();
        // Without a layout pass the RecyclerView has no child rows, and tapRow's getChildAt would
        // return null.
        layout();
    }

    private void layout() {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Advancing the looper clock runs the posted tasks that come due, which moves
     * ShadowMediaPlayer playback and the screen's timers forward.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Child index equals adapter position only while the list is scrolled to the top. The wait
     * also accepts a stopped service, which covers a track that fails to play.
     */
    private void tapRow(int position) throws Exception {
        ((RecyclerView) view(R.id.recycler)).getChildAt(position).performClick();
        host.runUntil(() -> service().isPlaying() || service().isStopped());
    }

    @Test
    public void openAndTapRowPlaysTrack() throws Exception {
        assertEquals(activity.getString(R.string.Audio298702_activity_title),
                ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Track Two", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.GONE, view(R.id.contentAdLayout).getVisibility());
        // a fresh install: the manager expanded the list and saved its file, and Refresh is offered
        assertTrue(activity.getFileStreamPath("Audio298702_playlist.json").exists());
        assertNotNull(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        // the screen's receivers (service state, ringtone, playlist manager) take no other app's broadcasts
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            // Only receivers declared inside Audio298702 are counted, so receivers from other
            // classes don't change the total of three.
            if (w.broadcastReceiver.getClass().getEnclosingClass() == Audio298702.class) {
                assertTrue((w.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
                receivers++;
            }
        }
        assertEquals(3, receivers);

        tapRow(0);
        assertTrue(service().isPlaying());
        assertEquals("Track One", service().getCurrentTitle());
        assertEquals("Track One", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        // The 60000 ms default duration is formatted as minutes and seconds.
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void controlsDriveTheService() throws Exception {
        tapRow(0);
        // Five seconds of looper time is five seconds of playback, shown as "0:05".
        idle(5000);
        assertEquals("0:05", text(R.id.time_current));

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Calling the listener with fromUser true stands in for a drag. The check uses >= because
        // playback may move on after the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertTrue(service().getPosition() >= 30000);

        view(R.id.pause).performClick();
        host.runUntil(() -> service().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // With the service paused, 500 ms of looper time leaves the elapsed time hidden. Resuming
        // at 128 shows it again.
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());

        view(R.id.play).performClick();
        host.runUntil(() -> service().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        // Resuming continues from the seek point rather than restarting the track.
        assertTrue(service().getPosition() >= 30000);

        view(R.id.next).performClick();
        host.runUntil(() -> "Track Two".equals(service().getCurrentTitle()) && service().isPlaying());
        assertEquals("Track Two", text(R.id.track_title));
        // Track Two uses the 3723000 ms entry, so hours appear in the total.
        assertEquals("1:02:03", text(R.id.time_total));
        view(R.id.prev).performClick();
        host.runUntil(() -> "Track One".equals(service().getCurrentTitle()) && service().isPlaying());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.runUntil(() -> service().isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Stopping clears the title to an empty string and brings back the play button.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void completionAdvancesByRepeatMode() throws Exception {
        // With repeat-all set, row 2 is the last of three rows. Its 60000 ms completion wraps to
        // row 0.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        tapRow(2);
        idle(60000);
        host.runUntil(() -> service().isPlaying());
        assertEquals("Track One", service().getCurrentTitle());

        // Repeat-single replays the current track, so after another full duration the title is
        // still Track One.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        idle(60000);
        host.runUntil(() -> service().isPlaying());
        assertEquals("Track One", service().getCurrentTitle());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        // With repeat off, finishing the last row has no next track, so the service ends stopped.
        tapRow(2);
        idle(60000);
        host.run();
        assertTrue(service().isStopped());
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleAndPersist() throws Exception {
        // Each click moves the repeat mode one step from OFF through ONE_TRACK and ALL_TRACKS back
        // to OFF, with a toast for each.
        String[] toasts = {activity.getString(R.string.repeating_current_song),
                activity.getString(R.string.repeating_all_songs), activity.getString(R.string.repeat_is_off)};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        ColorFilter[] tints = new ColorFilter[3];
        for (int i = 0; i < 3; i++) {
            view(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
            tints[i] = ((ImageView) view(R.id.indicator_repeat)).getColorFilter();
        }
        // repeating is tinted active, off inactive
        assertEquals(tints[0], tints[1]);
        assertNotEquals(tints[0], tints[2]);
        // A fourth click leaves repeat at ONE_TRACK. The new screen below reads this back as the
        // repeat-one icon.
        view(R.id.indicator_repeat).performClick();
        view(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrderMode.SHUFFLE, service().getOrderMode());

        // a new screen reads both choices back: the repeat-one icon, and shuffle toggles off
        controller.pause().stop().destroy();
        // The old screen is destroyed and a fresh one is built, while the shared host keeps the
        // service.
        activity = Robolectric.buildActivity(Audio298702.class).setup().get();
        host.run();
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Shuffle was left on, so this click turns it off.
        view(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrderMode.SEQUENTIAL, service().getOrderMode());
    }

    @Test
    public void shareSendsNowPlayingText() throws Exception {
        // Row 1 gets an artist and year so the shared text must include both.
        AudioItem item = service().getPlaylist().getItem(1);
        item.artist = "A";
        item.year = "1999";
        // The overridden item id 1 selects playlist row 1, which is Track Two.
        activity.onContextItemSelected(new RoboMenuItem(R.id.share) {
            @Override public int getGroupId() { return 4; }
            @Override public int getItemId() { return 1; }
        });
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track Two (A, 1999) http://localhost:8080/audio/track2.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        // Track One has no artist or year, so the parentheses are left out.
        assertEquals("Listening to Track One track1.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackScrollsToThePlayingRow() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // With nothing playing, the menu action only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tapRow(2);
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // a list one row high, scrolled to the top: the playing row is off screen
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                list.getChildAt(0).getHeight()));
        // Scrolling to the top and laying out again leaves row 0 as the last visible row, with row
        // 2 off screen.
        list.scrollToPosition(0);
        layout();
        assertEquals(0, rows.findLastVisibleItemPosition());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // The scroll requested by the menu action takes effect only after another layout pass.
        layout();
        assertEquals(2, rows.findFirstVisibleItemPosition());
    }

    @Test
    public void rotationKeepsTheErrorTitle() throws Exception {
        // With no media info for any source, playing fails and the title shows an error instead of
        // the track name.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        tapRow(0);
        String error = text(R.id.track_title);
        assertTrue(error, error.startsWith("Could not play Track One"));
        // recreate() rebuilds the screen as a configuration change does, so the error text must be
        // carried over to the new instance.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals(error, text(R.id.track_title));
    }
}
