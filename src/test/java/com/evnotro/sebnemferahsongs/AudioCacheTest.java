/*
 * Robolectric tests of AudioCacheService and FileDownloader against a local HttpServer on a free
 * port. The server returns a short fixed body, a 500 under /fail, an HTML content type under /page
 * and a slow chunked stream under /slow, and it records the Accept header of every request. Tests
 * send service intents, let ServiceHost process them until a condition holds, and then check item
 * states, files on disk and sent broadcasts.
 */
package com.evnotro.sebnemferahsongs;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evnotro.sebnemferahsongs.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.evnotro.sebnemferahsongs.AudioCacheService.*;
import static com.evnotro.sebnemferahsongs.CacheItem.CacheItemState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The fixed body the server returns, which tests compare with the downloaded file's bytes.
     */
    private static final byte[] AUDIO = "RIFF wave data".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = ServiceHost.get();
    /**
     * A Vector because server handlers add to it on pool threads while the test thread reads it;
     * each request adds one entry, so its size counts requests.
     */
    private final List<String> accepts = new Vector<>();
    /**
     * Released by the first slow chunk, so a test can wait until a download is really under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            // /page answers with text/html so that a refused content type can be tested; every
            // other path gets audio/wav.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/wav");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/fail")) {
                    // A length of -1 sends the 500 status with no body.
                    exchange.sendResponseHeaders(500, -1);
                } else if (path.startsWith("/slow")) {
                    // A length of 0 means chunked output, so the body can stream over time: 200
                    // chunks 50 ms apart take about 10 seconds, which leaves the cancel test time
                    // to act.
                    exchange.sendResponseHeaders(200, 0);
                    for (int i = 0; i < 200; i++) {
                        out.write(AUDIO);
                        out.flush();
                        slowStarted.countDown();
                        Thread.sleep(50);
                    }
                } else {
                    exchange.sendResponseHeaders(200, AUDIO.length);
                    out.write(AUDIO);
                }
            } catch (IOException | InterruptedException gone) {
            }
        });
        server.start();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * The intent is only queued here; host.run or host.runUntil processes it.
     */
    private void download(String uri, boolean overwrite, boolean autoplay) {
        app.startService(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_OVERWRITE, overwrite).putExtra(EXTRA_AUTOPLAY, autoplay));
    }

    /**
     * Returns the first broadcast with that action, or null; earlier broadcasts stay in the list
     * unless they are cleared.
     */
    private Intent sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    @Test
    public void downloadIntentFetchesFileIntoCacheFolder() throws Exception {
        String uri = url("audio/a.wav");
        List<CacheItemState> states = new ArrayList<>();
        cache.setListener((u, state) -> states.add(state));
        download(uri, false, true);
        host.runUntil(() -> cache.getStatus(uri) == DOWNLOADED);

        // The listener sees each transition in order, from queued through downloading to
        // downloaded.
        assertEquals(Arrays.asList(QUEUED, DOWNLOADING, DOWNLOADED), states);
        assertTrue(cache.isCached(uri));
        File file = new File(cache.getFilePath(uri));
        assertEquals(cache.getCacheFolder(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("audio/*"), accepts);
        // The autoplay flag given at the start comes back on the downloaded broadcast.
        assertTrue(sent(BROADCAST_DOWNLOADED).getBooleanExtra(EXTRA_AUTOPLAY, false));
    }

    @Test
    public void fileOnDiskIsReadyUnlessOverwrittenOrGone() throws Exception {
        String uri = url("audio/b.wav");
        // A file on disk plus the downloaded flag make the item look cached before any request is
        // made.
        File file = new File(cache.generatePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "old".getBytes());
        cache.setPath(uri, file.getPath());
        cache.setDownloaded(uri, true);

        download(uri, false, false);
        host.runUntil(() -> cache.getStatus(uri) == READY);
        assertNotNull(sent(BROADCAST_ALREADY_IN_CACHE));
        // The already-cached answer was given without contacting the server.
        assertTrue(accepts.isEmpty());

        // overwrite=true forces a fresh download that replaces "old" with the server's body.
        download(uri, true, false);
        host.runUntil(() -> cache.getStatus(uri) == DOWNLOADED);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        // The status says READY but the file is deleted, so a plain download fetches it again and
        // the request count reaches 2: the overwrite plus this one.
        cache.setStatus(uri, READY);
        file.delete();
        download(uri, false, false);
        host.runUntil(() -> cache.getStatus(uri) == DOWNLOADED);
        assertEquals(2, accepts.size());
        assertTrue(file.exists());
    }

    @Test
    public void serverErrorAndRefusedTypeEndInError() throws Exception {
        // Both a 500 status and an HTML body must end in ERROR and leave no file at the item's
        // path.
        for (String name : new String[] {"fail/c.wav", "page/d.wav"}) {
            String uri = url(name);
            // Cleared on each round so that sent() cannot find the previous round's error
            // broadcast.
            shadowOf(app).clearBroadcastIntents();
            download(uri, false, false);
            host.runUntil(() -> cache.getStatus(uri) == ERROR);
            assertNotNull(sent(BROADCAST_ERROR));
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void offlineDownloadStartsNothing() throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Makes a disconnected wifi network the active one.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        String uri = url("audio/e.wav");
        download(uri, false, false);
        host.run();
        // No state was set, no downloader was started and no request reached the server.
        assertEquals(NONE, cache.getStatus(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(accepts.isEmpty());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = url("slow/f.wav");
        // Calling the service directly queues a FileDownloader start, and the test then runs that
        // start itself.
        cache.download(uri, false, false);
        // the host's part, by hand, so the download runs while the test goes on
        host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits up to 5 seconds for the first slow chunk, so the download is running before it is
        // cancelled.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        // Runs pending main-looper work before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DOWNLOADING, cache.getStatus(uri));

        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, uri));
        host.runUntil(() -> cache.getStatus(uri) == CANCELLED);
        String path = cache.getFilePath(uri);
        // After the cancel, neither the final file nor its ".part" file is left.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = url("audio/g.wav");
        download(uri, false, false);
        host.runUntil(() -> cache.isCached(uri));
        File file = new File(cache.getFilePath(uri));

        app.startService(new Intent(ACTION_DELETE, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, uri));
        host.runUntil(() -> null != sent(BROADCAST_DELETED));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void saveAndLoadRoundTripAndMissingFileError() throws Exception {
        String uri = url("audio/h.wav");
        // Values are set by hand so the saved file holds known data: a path, the downloaded flag,
        // progress 40 and PAUSED.
        cache.setPath(uri, "/x/h.wav");
        cache.setDownloaded(uri, true);
        cache.setStatusAt(uri, 40, PAUSED);
        app.startService(new Intent(ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(EXTRA_FILENAME, "t.dat"));
        host.runUntil(() -> null != sent(BROADCAST_SAVED));

        // A fresh empty map means the checked values can only come from the loaded file.
        cache.cache = new AudioCacheMap();
        app.startService(new Intent(ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(EXTRA_FILENAME, "t.dat"));
        host.runUntil(() -> null != sent(BROADCAST_LOADED));
        assertEquals("t.dat", cache.loadedFileName);
        CacheItem item = cache.getItem(uri);
        assertEquals("/x/h.wav", item.path);
        assertEquals(40, item.progress);
        assertTrue(item.downloaded);
        assertEquals(PAUSED, item.state);

        // Loading a missing file sends the error broadcast but keeps the previous file name and
        // entries.
        cache.loadCache("missing.dat");
        host.runUntil(() -> null != sent(BROADCAST_ERROR));
        assertEquals("t.dat", cache.loadedFileName);
        assertTrue(cache.contains(uri));
    }

    @Test
    public void audioScreenBindsCacheLoadsItsFileAndSyncs() throws Exception {
        // A fixed uri, with a saved path that does not exist on disk.
        String uri = "http://localhost:8080/audio/track2.wav";
        cache.setPath(uri, "/x/gone.wav");
        cache.setDownloaded(uri, true);
        // The cache is saved under the file name the Audio298702 screen loads, then the map is
        // emptied so the screen must reload it.
        cache.saveCache("Audio298702_cache.dat");
        host.runUntil(() -> null != sent(BROADCAST_SAVED));
        cache.cache = new AudioCacheMap();

        // setup creates, starts and resumes the screen, which binds two services and loads that
        // cache file.
        ActivityController<Audio298702> screen = Robolectric.buildActivity(Audio298702.class).setup();
        host.runUntil(() -> "Audio298702_cache.dat".equals(cache.loadedFileName)
                && Audio298702_PlaylistManager.isSaved(app));
        assertTrue(cache.contains(uri));
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());

        screen.pause().stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        // bound again, the sync task clears the flag of the missing file
        screen.restart().resume();
        // Because /x/gone.wav does not exist, the item's downloaded flag ends up false.
        host.runUntil(() -> !cache.getItem(uri).downloaded);
    }
}
