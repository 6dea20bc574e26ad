/*
 * Tests the track-info action of the Audio298702 activity for its three rows, a local asset, a
 * remote file and a live stream, and tests the stream status-page parser. An HttpServer on the
 * local machine plays the stream's status page; it counts hits and can hold its answer on a latch.
 * Robolectric's metadata-retriever shadow supplies the tags for the local and remote tracks. Each
 * test starts the activity, waits through ServiceHost until the list shows three rows, and picks
 * the context item. It then runs until the result dialog is showing and reads its text views,
 * where a hidden view reads as null.
 */
package com.evnotro.sebnemferahsongs;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Issue #6: "Track info" from a row's context menu, for local, remote and stream tracks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Row positions in the three-track list, used as the menu item id.
     */
    private static final int LOCAL = 0, REMOTE = 1, STREAM = 2;
    /**
     * Expected multi-line texts are joined with the platform line separator, so they match how the
     * dialog lines are built.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Incremented on the server's handler thread and read from the test thread, hence atomic.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds a request in the handler while hold is set. tearDown releases it so a held handler
     * thread can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private boolean hold;

    @After
    public void tearDown() {
        // Releasing before stop lets a held handler return, so stop(0) does not leave it waiting.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** The stream's status server on localhost:8000 answering /7.html with body. */
    private void serve(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        // Each request counts as a hit before it may wait.
        // cancellingTheProgressDialogCancelsTheTask uses this to know the request is in flight
        // while its answer is held back.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                if (hold) {
                    release.await();
                }
                // The comma-separated status sits inside html and body tags, the part the parser
                // reads.
                byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
    }

    private Audio298702 start() throws Exception {
        Audio298702 activity = Robolectric.buildActivity(Audio298702.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is filled asynchronously. Waiting for three items ensures rows 0 to 2 exist
        // before a menu item is chosen.
        ServiceHost.get().runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        return activity;
    }

    /** The row's context item "Track info" (group 6, item id = row position). */
    private static void chooseTrackInfo(Audio298702 activity, int row) {
        // Resetting first means getLatestDialog can only return a dialog opened by this choice.
        // onContextItemSelected must report the item as handled.
        ShadowDialog.reset();
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Chooses "Track info" and runs until the track-info dialog is up. */
    private AlertDialog openTrackInfo(Audio298702 activity, int row) throws Exception {
        chooseTrackInfo(activity, row);
        // Waits for an AlertDialog in particular, because the progress dialog shown while loading
        // is of another kind.
        ServiceHost.get().runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a hidden view, so assertNull checks that a section was left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamTrackInfoShowsTheServersListenerLines() throws Exception {
        // The fields are read in this order: listeners 12, status 1 meaning online, peak 30, max
        // 100, unique 9, bitrate 128, then the title, commas included. See the expected text
        // below.
        serve("12,1,30,100,9,128,Artist, Song, Live");
        Audio298702 activity = start();
        AlertDialog dialog = openTrackInfo(activity, STREAM);

        assertEquals("Live Radio" + NL + NL + "Artist, Song, Live", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream", text(dialog, R.id.description_text));
        // A successful fetch records no failed url.
        assertNull(activity.lastFailedUrl);
    }

    @Test
    public void localTrackInfoReadsTheAssetsTags() throws Exception {
        // Maps any file descriptor to the key "asset", so the tags registered under that key are
        // returned for the opened asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "One");
        // A bitrate of 320000 shows as "320 kbps" in the dialog.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_BITRATE, "320000");
        AlertDialog dialog = openTrackInfo(start(), LOCAL);

        // With both artist and title the tag line reads "Singer - One", under the row's own title
        // "Track One".
        assertEquals("Track One" + NL + NL + "Singer - One", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 320 kbps"));
    }

    @Test
    public void remoteTrackInfoLooksTheFileUpByItsUri() throws Exception {
        String uri = "http://localhost:8080/audio/track2.wav";
        // The key is built from the same uri and empty headers that a retriever set from that uri
        // would use.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Two");
        AlertDialog dialog = openTrackInfo(start(), REMOTE);

        // With only a title tag, the tag line is that title alone.
        assertEquals("Track Two" + NL + NL + "Two", text(dialog, R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        hold = true;
        serve("1,1,1,1,1,1,Song");
        Audio298702 activity = start();
        chooseTrackInfo(activity, STREAM);
        // The server holds its answer until the progress dialog is cancelled.
        ServiceHost.get().runUntil(() -> hits.get() == 1);
        // Captured before cancelling, because the activity clears trackInfoTask afterwards.
        TrackInfoTask task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        // Releasing the server lets the background request end, so the cancelled task can reach
        // FINISHED. The following run lets its main-thread callbacks complete.
        release.countDown();
        ServiceHost.get().runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        ServiceHost.get().run();

        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertFalse(activity.showingTrackInfo);
        // A cancelled task shows no track-info dialog and leaves the activity's trackInfoTask and
        // showingTrackInfo reset.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void offlineServerGivesTheTitleAloneAndIsNotAskedAgain() throws Exception {
        Audio298702 activity = start();
        // No server is listening, so the status fetch fails. The dialog shows the title alone and
        // records the stream url as failed.
        AlertDialog dialog = openTrackInfo(activity, STREAM);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("http://localhost:8000/stream", activity.lastFailedUrl);

        dialog.dismiss();
        // Even with a server now up, reopening does not request the failed url again: the hit
        // count stays at 0.
        serve("5,1,5,50,5,64,Song");
        dialog = openTrackInfo(activity, STREAM);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertEquals(0, hits.get());
    }

    @Test
    public void missingAssetGivesTheTitleAlone() throws Exception {
        Audio298702 activity = start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).playlist.getItem(LOCAL).uri = "missing.wav";
        AlertDialog dialog = openTrackInfo(activity, LOCAL);

        assertEquals("Track One", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void statusPageParsing() {
        // Field order and a title with commas are read in the stream test; here status 0 and tag case.
        TrackInfo info = MetadataFetchTask.parse("<HTML><BODY>3,0,7,20,2,96,A</BODY></HTML>");
        assertFalse(info.online);
        assertEquals(96, info.bitrate);
        // Too few fields, a word for a figure or no body: no status.
        assertSame(TrackInfo.empty(), MetadataFetchTask.parse("<body>3,1,7,20,2,96</body>"));
        assertSame(TrackInfo.empty(), MetadataFetchTask.parse("<body>3,yes,7,20,2,96,A</body>"));
        assertSame(TrackInfo.empty(), MetadataFetchTask.parse("Not found"));
    }
}
