/*
 * Exercises Audio298702_PlaylistManager, a service that takes action intents (SAVE, LOAD, EXPAND,
 * CANCEL) and answers with broadcasts whose extras carry a file name, status or playlist id. Tests
 * reach the current playlist through the static getCurrentPlaylist/setCurrentPlaylist and its
 * status through readStatus. send() starts the intents and has the ServiceHost run until the named
 * broadcast shows up among those sent after the start. Tests write playlist files themselves and
 * shift their timestamps to test age limits. The last test drives the same work through the audio
 * screen and its Refresh item.
 */
package com.evnotro.sebnemferahsongs;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static com.evnotro.sebnemferahsongs.Audio298702_PlaylistManager.getCurrentPlaylist;
import static com.evnotro.sebnemferahsongs.Audio298702_PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's action and broadcast names, finished by "action." or "broadcast."
     * and the name.
     */
    private static final String PM = "com.evnotro.sebnemferahsongs.Audio298702.PlaylistManager.";
    private static final String X = "com.evnotro.sebnemferahsongs.PlaylistManager.extra.";
    private static final String NAME = "Audio298702_playlist.json";
    /**
     * One day in milliseconds, used as the usual maximum file age.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = ServiceHost.get();

    @Before
    public void clear() {
        // The current playlist is reached through static methods, so each test starts with none.
        setCurrentPlaylist(null);
    }

    private Intent intent(String action, String name) {
        // The intent is explicit to the manager class. A null name leaves FILENAME off, which the
        // CANCEL and missing-name cases need.
        Intent i = new Intent(PM + "action." + action, null, app, Audio298702_PlaylistManager.class);
        return name == null ? i : i.putExtra(X + "FILENAME", name);
    }

    private Intent load(long maxAge) {
        return intent("LOAD", NAME).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        return intent("EXPAND", NAME).putExtra(X + "FILES_RES_ID", R.array.Audio298702_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio298702_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio298702_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio298702_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the intents, runs until the broadcast is sent and returns it. */
    private Intent send(String broadcast, Intent... intents) throws InterruptedException {
        // Only broadcasts sent after this point count, so earlier results in the same test can't
        // satisfy the wait.
        int from = shadowOf(app).getBroadcastIntents().size();
        for (Intent i : intents) {
            app.startService(i);
        }
        Intent[] found = new Intent[1];
        host.runUntil(() -> {
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (int k = from; k < sent.size() && found[0] == null; k++) {
                // The loop stops at the first matching action because found[0] is then non-null.
                found[0] = (PM + "broadcast." + broadcast).equals(sent.get(k).getAction()) ? sent.get(k) : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private PlaylistStatus status() {
        return Audio298702_PlaylistManager.readStatus(app);
    }

    /**
     * Files are named trackN.wav and the first track is typed local, the rest remote. Titles also
     * serve as descriptions. Zero titles gives an empty playlist that keeps its metadata.
     */
    private static Playlist playlist(String id, String... titles) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(id, "My list");
        b.description = "desc";
        b.author = "me";
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = i == 0 ? "local" : "remote";
        }
        return b.addTracks(files, titles, titles, types).build();
    }

    /** Writes through PlaylistFile, then sets the timestamp to now + shift. */
    private void writeFile(Playlist p, long shift) throws Exception {
        File f = app.getFileStreamPath(NAME);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            new Playlist.PlaylistFile(p).write(out);
        }
        // The saved file is JSON, so its timestamp can be rewritten. A negative shift makes the
        // file older, a positive one dates it in the future.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() + shift);
        Files.write(f.toPath(), json.toString().getBytes("UTF-8"));
    }

    /**
     * The loaded playlist is a new object, so the round trip is compared field by field, including
     * shuffle order and current index.
     */
    private static List<Object> content(Playlist p) {
        return Arrays.asList(p.id, p.title, p.description, p.author, p.category, p.version, p.playlistId,
                p.creationType, p.sourceClassName, p.folder, p.orderMode, p.repeatMode, p.getCurrentIndex(),
                p.items, p.titles, p.trackTypes, p.shuffleOrder);
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        Playlist saved = playlist("Audio298702/pl", "One", "Two", "Three");
        saved.orderMode = Playlist.PlaylistOrderMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.sourceClassName = Audio298702.class.getName();
        // Shuffle mode, repeat mode, a shuffled order, index 2 and an artist are all set so the
        // round trip checks more than the defaults.
        saved.shuffle();
        saved.setCurrentIndex(2);
        saved.items.get(1).artist = "Artist";
        setCurrentPlaylist(saved);
        assertEquals(NAME, send("PLAYLIST_SAVED", intent("SAVE", NAME)).getStringExtra(X + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        setCurrentPlaylist(null);
        // The saved file is minutes old against a one-day limit, so it loads and the status turns
        // FRESH.
        send("PLAYLIST_LOADED", load(DAY));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(content(saved), content(getCurrentPlaylist()));
    }

    @Test
    public void loadRejectsStaleFutureMissingDamagedAndUnnamedFiles() throws Exception {
        Playlist p = playlist("Audio298702/pl", "One");
        // One day plus one hour old against a one-day limit is too old.
        writeFile(p, -DAY - 3600000);
        assertEquals("STALE", send("PLAYLIST_NOT_LOADED", load(DAY)).getStringExtra(X + "STATUS"));
        // max age 0: any age
        send("PLAYLIST_LOADED", load(0));
        assertEquals(content(p), content(getCurrentPlaylist()));
        setCurrentPlaylist(null);

        // A timestamp one hour in the future is rejected as STALE too.
        writeFile(p, 3600000);
        assertEquals("STALE", send("PLAYLIST_NOT_LOADED", load(DAY)).getStringExtra(X + "STATUS"));
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath(NAME))) {
            // Three bytes cannot be parsed, which reports ERROR_LOADING through
            // PLAYLIST_NOT_LOADED.
            out.write(new byte[3]);
        }
        assertEquals("ERROR_LOADING", send("PLAYLIST_NOT_LOADED", load(DAY)).getStringExtra(X + "STATUS"));
        assertTrue(app.deleteFile(NAME));
        assertEquals("NOT_FOUND", send("PLAYLIST_NOT_LOADED", load(DAY)).getStringExtra(X + "STATUS"));
        // An empty file name is answered with the ERROR broadcast, not PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", send("ERROR", intent("LOAD", "")).getStringExtra(X + "STATUS"));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void saveWithoutPlaylistOrNameReportsErrorSaving() throws Exception {
        // Saving needs both a current playlist and a file name; each missing one gives
        // ERROR_SAVING.
        assertEquals("ERROR_SAVING", send("ERROR", intent("SAVE", NAME)).getStringExtra(X + "STATUS"));
        setCurrentPlaylist(playlist("Audio298702/pl", "One"));
        assertEquals("ERROR_SAVING", send("ERROR", intent("SAVE", null)).getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandRebuildsWithResourceTracksKeepsMetadataAndSaves() throws Exception {
        setCurrentPlaylist(playlist("Audio298702/pl"));
        send("PLAYLIST_SAVED", expand());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // PLAYLIST_EXPANDED is second to last, sent just before PLAYLIST_SAVED.
        Intent e = sent.get(sent.size() - 2);
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", e.getAction());
        assertEquals("Audio298702/pl", e.getStringExtra(X + "PLAYLIST_ID"));
        Playlist expanded = getCurrentPlaylist();
        assertEquals(Arrays.asList("Audio298702/pl", "My list", "desc", "me"),
                Arrays.asList(expanded.id, expanded.title, expanded.description, expanded.author));
        // The tracks come from the resource arrays while id, title, description and author stay
        // from the old playlist.
        assertEquals(Arrays.asList("Track One", "Track Two", "Live Radio"), expanded.titles);

        assertEquals(PlaylistStatus.SAVED, status());
        setCurrentPlaylist(null);
        send("PLAYLIST_LOADED", load(DAY));
        assertEquals(content(expanded), content(getCurrentPlaylist()));
    }

    @Test
    public void cancelEndsALoadOrAnExpand() throws Exception {
        writeFile(playlist("Audio298702/pl", "One"), 0);
        // CANCEL's onStartCommand (main thread) runs before the worker takes LOAD
        assertEquals("CANCELLED_LOADING", send("ERROR", intent("CANCEL", null), load(DAY)).getStringExtra(X + "STATUS"));
        assertNull(getCurrentPlaylist());

        Playlist before = playlist("Audio298702/pl");
        setCurrentPlaylist(before);
        Intent error = send("ERROR", intent("CANCEL", null), expand());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(X + "STATUS"));
        assertEquals("Audio298702/pl", error.getStringExtra(X + "PLAYLIST_ID"));
        // A cancelled expand leaves the very same playlist object in place.
        assertSame(before, getCurrentPlaylist());
    }

    @Test
    public void screenLoadsSavedPlaylistAndRefreshExpandsIt() throws Exception {
        // The file is fresh and carries the screen's playlist id, so the screen loads it instead
        // of building from resources.
        writeFile(playlist("Audio298702/playlist_780915_679314_298702", "Saved Song"), 0);
        Audio298702 activity = Robolectric.buildActivity(Audio298702.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && Audio298702_PlaylistManager.isSaved(activity));
        assertEquals(1, list.getAdapter().getItemCount());
        Playlist shown = ((PlaylistAdapter) list.getAdapter()).playlist;
        assertEquals("Saved Song", shown.getItem(0).title);
        // The adapter and the service share one playlist object.
        assertSame(shown, host.service(AudioService.class).getPlaylist());

        MenuItem refresh = ((Toolbar) activity.toolbar).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While Refresh works, its item shows a ProgressBar. The view collapses when the expand
        // finishes.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.runUntil(() -> !refresh.isActionViewExpanded());
        shown = ((PlaylistAdapter) list.getAdapter()).playlist;
        assertEquals(Arrays.asList("Track One", "Track Two", "Live Radio"), shown.titles);
        assertSame(shown, host.service(AudioService.class).getPlaylist());
        // Refresh saves the expanded list again.
        host.runUntil(() -> Audio298702_PlaylistManager.isSaved(activity));
    }
}
