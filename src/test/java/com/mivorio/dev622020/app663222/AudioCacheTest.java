/*
 * Robolectric tests for AudioCacheService and its helpers, driven through AndroidHost, with
 * host.run() called after each action before checking results. A loopback HttpServer answers by
 * path: a 404, an HTML page, a slow stream held open by a latch, or the SONG bytes for anything
 * else. A receiver registered in setUp collects every cache broadcast into sent. events() turns
 * those broadcasts into short strings and clears the list, so each check sees only what happened
 * since the previous call. The tests cover downloading, deleting, saving and loading the cache
 * map, map serialisation, status broadcasts, cancelling, and the screen reconciling cache entries.
 */
package com.mivorio.dev622020.app663222;

import static com.mivorio.dev622020.app663222.CacheItem.CacheStatus.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix shared by the action, extra and broadcast names below.
     */
    private static final String P = "com.mivorio.dev622020.app663222.";
    /**
     * Body served by the server, which a successful download must write to disk byte for byte.
     */
    private static final byte[] SONG = "ID3 not really audio".getBytes();

    private AndroidHost host;
    private AudioCacheService cache;
    private final List<Intent> sent = new ArrayList<>();
    private HttpServer server;
    /**
     * Holds the slow response halfway until the cancel test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's thread and read by the test thread, hence volatile.
     */
    private volatile String accept;

    @Before
    public void setUp() throws IOException {
        host = new AndroidHost();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Each cache broadcast name is added so any of them lands in sent.
        for (String a : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED CANCELLED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // The filter must list every category an intent carries, so adding the default category
        // lets broadcasts that include it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/page.mp3")) {
                answer(exchange, "text/html", "<html>not found</html>".getBytes());
            } else if (path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A length of 0 selects a chunked body, so the response can arrive in two writes.
                // The flush pushes out the first chunk before the handler waits.
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                body.write(SONG);
                body.flush();
                try {
                    // Waits up to 10 seconds. Without a release the second write happens anyway,
                    // so the handler cannot hang forever.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                body.write(SONG);
            } else {
                answer(exchange, "audio/mpeg", SONG);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releasing the latch lets any handler still parked on the slow path finish before the
        // server stops.
        release.countDown();
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is known here, so the body is sent with a fixed content length.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private String url(String path) {
        // Built from the bound address and the port chosen at start, because the port differs on
        // every run.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    /**
     * Starts the service with the action and one named extra plus AUTOPLAY, then runs the host so
     * its work completes before the caller asserts.
     */
    private void send(String action, String extra, String value, boolean autoplay) {
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value).putExtra(P + "extra.AUTOPLAY", autoplay));
        host.run();
    }

    /** Each broadcast as its name, then its STATUS or FILENAME extra if any. */
    private List<String> events() {
        // A STATUS extra is preferred over FILENAME. For example, a status broadcast becomes
        // "STATUS_CHANGE QUEUED" and a save becomes "SAVED a.dat".
        List<String> events = new ArrayList<>();
        for (Intent intent : sent) {
            String detail = intent.getStringExtra(P + "extra.STATUS");
            detail = detail != null ? detail : intent.getStringExtra(P + "extra.FILENAME");
            events.add(intent.getAction().substring((P + "AudioCache.broadcast.").length())
                    + (detail != null ? " " + detail : ""));
        }
        // Clearing means the next call only reports broadcasts sent after this one.
        sent.clear();
        return events;
    }

    private Intent last(String name) {
        // Scanning from the end returns the newest match, and the list is left untouched so
        // events() still sees it.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().endsWith("." + name)) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no " + name);
    }

    private File cached(String name, byte[] content) throws IOException {
        // Creates the file under the service's cache directory, making parent folders as needed.
        File file = new File(cache.getCachePath(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Covers a fresh download, a repeat request served from the cache, an HTTP failure, and an
     * attempt while offline.
     */
    @Test
    public void downloadFetchesOnceThenServesTheCacheAndReportsFailures() throws Exception {
        String uri = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", uri, true);
        String path = cache.getFilePath(uri);
        // The file is named after the last segment of the URI inside the cache directory.
        assertEquals(cache.getCachePath() + "/song.mp3", path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // The request must ask for audio content.
        assertEquals("audio/*", accept);
        assertTrue(cache.isDownloaded(uri));
        assertEquals(DOWNLOADED, cache.getStatus(uri));
        assertTrue(last("DOWNLOADED").getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals(path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events());

        // The second request finds the file already cached: the status goes to READY and no new
        // download starts.
        send("DOWNLOAD", "FROM_URI", uri, true);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(last("ALREADY_IN_CACHE").getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events());

        String missing = url("/missing.mp3");
        send("DOWNLOAD", "FROM_URI", missing, false);
        assertEquals(ERROR, cache.getStatus(missing));
        // For the 404 path the message starts with the HTTP status, and the line after shows the
        // failing URI is reported in FILE.
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("HTTP 404"));
        assertEquals(missing, last("ERROR").getStringExtra(P + "extra.FILE"));
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE ERROR", "ERROR"), events());
        assertFalse(new File(cache.getFilePath(missing)).exists());

        // With no active network, download returns false, creates no item and sends no broadcasts.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String offline = url("/offline.mp3");
        assertFalse(cache.download(offline, false, false));
        host.run();
        assertFalse(cache.hasItem(offline));
        assertEquals(List.of(), events());
    }

    /**
     * Covers deleting a present file, deleting an entry whose file is already gone, a delete that
     * fails, and a delete still running when the service is destroyed.
     */
    @Test
    public void deleteRemovesTheFileOrResetsAMissingOneOrReportsAFailure() throws Exception {
        String uri = url("/a.mp3");
        File file = cached("a.mp3", SONG);
        cache.setFilePath(uri, file.getPath());
        cache.setDownloaded(uri, true);
        // A successful delete clears downloaded, returns the status to READY and reports the
        // deleted path.
        send("DELETE", "FROM_URI", uri, false);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(READY, cache.getStatus(uri));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(List.of("STATUS_CHANGE READY", "DELETED"), events());

        // The file was deleted above, so this entry is marked downloaded with no file behind it.
        // The host run and events() call then drop the broadcasts setStatus produced.
        cache.setDownloaded(uri, true);
        cache.setStatus(uri, DOWNLOADED);
        host.run();
        events();
        // With the file already missing, only the status change is broadcast, not DELETED.
        send("DELETE", "FROM_URI", uri, false);
        assertFalse(cache.isDownloaded(uri));
        assertEquals(List.of("STATUS_CHANGE READY"), events());

        String locked = url("/dir");
        // The path points to a directory that still holds a file, so the delete fails, the entry
        // stays downloaded and ERROR names the URI.
        File dir = cached("dir/inside", SONG).getParentFile();
        cache.setFilePath(locked, dir.getPath());
        cache.setDownloaded(locked, true);
        send("DELETE", "FROM_URI", locked, false);
        assertTrue(dir.exists());
        assertTrue(cache.isDownloaded(locked));
        assertEquals(locked, last("ERROR").getStringExtra(P + "extra.FILE"));
        assertEquals(List.of("ERROR"), events());

        // The service is destroyed while its delete task still runs
        List<Runnable> background = new ArrayList<>();
        // Background tasks are captured instead of run, so onDestroy can be called while the
        // delete task is still pending.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        cache.setFilePath(uri, file.getPath());
        cache.setDownloaded(uri, true);
        Files.write(file.toPath(), SONG);
        send("DELETE", "FROM_URI", uri, false);
        cache.onDestroy();
        background.forEach(Runnable::run);
        host.run();
        // The captured task still removes the file after the service is gone.
        assertFalse(file.exists());
    }

    /**
     * First a save then a load restores the entry. Then a load queued as pendingLoadName runs only
     * after the saver finishes.
     */
    @Test
    public void savedCacheLoadsBackAndAPendingLoadWaitsForTheSave() {
        String uri = url("/a.mp3");
        cache.setFilePath(uri, "/somewhere/a.mp3");
        cache.setProgress(uri, 42);
        cache.setDownloaded(uri, true);
        send("SAVE_CACHE", "FILENAME", "a.dat", false);
        // The map is written to the app's private files directory.
        assertTrue(host.app.getFileStreamPath("a.dat").exists());
        // Changing the entry after saving shows that the load below brings back the saved value.
        cache.setDownloaded(uri, false);
        send("LOAD_CACHE", "FILENAME", "a.dat", false);
        assertEquals(List.of("SAVED a.dat", "LOADED a.dat"), events());
        assertEquals("a.dat", cache.cacheFileName);
        assertTrue(cache.isDownloaded(uri));
        assertEquals(42, cache.getItem(uri).progress);
        assertEquals("/somewhere/a.mp3", cache.getFilePath(uri));

        cache.pendingLoadName = "b.dat";
        // While a load is pending, saving starts AudioCacheSaver and starts nothing else.
        cache.saveCache(cache.cacheFileName);
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertNull(shadowOf(host.app).peekNextStartedService());
        // The saver is run by hand with the captured intent. Once it finishes, the pending load of
        // b.dat follows.
        host.service(AudioCacheSaver.class).onStartCommand(save, 0, 1);
        host.run();
        assertEquals(List.of("SAVED a.dat", "LOADED b.dat"), events());
        assertEquals("b.dat", cache.cacheFileName);
        assertEquals("", cache.pendingLoadName);
        // b.dat was never written in this test, so after loading it the saved entry for uri is
        // gone, the pending name is cleared and cacheFileName becomes b.dat.
        assertFalse(cache.hasItem(uri));
    }

    /**
     * Launching the screen loads its own cache file. After a pause, stop, restart and resume, the
     * entries are checked against the files on disk and the playing track.
     */
    @Test
    public void screenLoadsItsCacheFileAndBringsEntriesInLineWithStorageAndPlayer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        var screen = Robolectric.buildActivity(Audio188222.class).setup();
        host.run();
        assertEquals("Audio188222_cache.dat", cache.cacheFileName);
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        String playing = host.service(AudioService.class).getCurrentItem().uri;
        String gone = playlist.getItem(1).uri;
        String kept = playlist.getItem(2).uri;
        // This entry points to a file that was never created, so after the resume its downloaded
        // flag must be cleared.
        cache.setFilePath(gone, cache.getCachePath() + "/gone.wav");
        cache.setDownloaded(gone, true);
        cache.setFilePath(kept, cached("kept.wav", SONG).getPath());
        cache.setDownloaded(kept, true);
        // This entry's file exists but its track is not the one playing, so its PLAYING status
        // must be reset to STOPPED while the real current track stays PLAYING.
        cache.setStatus(kept, PLAYING);

        screen.pause().stop().restart().resume();
        host.run();
        assertFalse(cache.isDownloaded(gone));
        assertTrue(cache.isDownloaded(kept));
        assertEquals(STOPPED, cache.getStatus(kept));
        assertEquals(PLAYING, cache.getStatus(playing));
    }

    /**
     * Round-trips one map through a Parcel and through a data stream and checks both copies the
     * same way. Plain song bytes must fail to read.
     */
    @Test
    public void mapSurvivesParcelAndFileAndRejectsABadFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setProgressStatus("a", 7, PAUSED);
        map.setFilePath("a", "/x/a.mp3");
        map.setDownloaded("a", true);
        map.setStatus("b", ERROR);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The position is rewound so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.writeTo(new DataOutputStream(bytes));
        for (AudioCacheMap copy : List.of(AudioCacheMap.CREATOR.createFromParcel(parcel),
                AudioCacheMap.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))))) {
            assertEquals(map.getCachePath(), copy.getCachePath());
            CacheItem a = copy.getItem("a");
            assertEquals(7, a.progress);
            assertEquals("/x/a.mp3", a.filePath);
            assertTrue(a.downloaded);
            assertEquals(PAUSED, a.status);
            assertEquals(ERROR, copy.getStatus("b"));
            assertFalse(copy.isDownloaded("b"));
        }
        // Bytes that were not written by writeTo must make readFrom throw IOException.
        assertThrows(IOException.class, () -> AudioCacheMap.readFrom(new DataInputStream(new ByteArrayInputStream(SONG))));
    }

    /**
     * The listener checks that, at the moment it runs, the newest broadcast already carries the
     * same status. The repeated QUEUED is neither heard nor broadcast.
     */
    @Test
    public void statusChangeIsBroadcastBeforeTheListenerHearsItAndOnlyOnAChange() {
        // A cache file is loaded first so the later events start with its LOADED broadcast.
        send("LOAD_CACHE", "FILENAME", "a.dat", false);
        List<String> heard = new ArrayList<>();
        cache.setStatusListener((uri, status) -> {
            List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
            heard.add(status + " " + broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.STATUS"));
        });
        cache.setStatus("a", QUEUED);
        cache.setStatus("a", QUEUED);
        cache.setProgressStatus("a", 3, READY);
        assertEquals(List.of("QUEUED QUEUED", "READY READY"), heard);
        // Idling delivers the queued broadcasts to the receiver so events() can list them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("LOADED a.dat", "STATUS_CHANGE QUEUED", "STATUS_CHANGE READY"), events());
    }

    /**
     * Two saves and two loads are issued back to back. Only the last save and the last load
     * produce a broadcast.
     */
    @Test
    public void saverAndLoaderResultsCountOnlyForTheNewestName() {
        cache.setDownloaded("a", true);
        cache.saveCache("a.dat");
        cache.saveCache("b.dat");
        host.run();
        // The first save still writes a.dat even though its result is not reported.
        assertTrue(host.app.getFileStreamPath("a.dat").exists());
        cache.loadCache("a.dat");
        cache.loadCache("c.dat");
        host.run();
        assertEquals(List.of("SAVED b.dat", "LOADED c.dat"), events());
        assertEquals("c.dat", cache.cacheFileName);
        // c.dat was never written, so loading it leaves no entry for "a" even though a.dat holds
        // one.
        assertFalse(cache.hasItem("a"));
    }

    /**
     * An HTML answer at an .mp3 path is an error whose message names the content type. Neither the
     * final file nor the .part file may remain.
     */
    @Test
    public void htmlAnswerIsRejectedAndLeavesNoFile() {
        String uri = url("/page.mp3");
        send("DOWNLOAD", "FROM_URI", uri, false);
        assertEquals(ERROR, cache.getStatus(uri));
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE ERROR", "ERROR"), events());
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
    }

    /**
     * Cancels a download that is blocked halfway through the slow response, then checks that
     * nothing is left behind and no completion is reported.
     */
    @Test
    public void cancelStopsARunningDownloadAndDeletesThePart() throws Exception {
        String uri = url("/slow.mp3");
        assertTrue(cache.download(uri, false, false));
        FileDownloader downloader = host.service(FileDownloader.class);
        // The downloader is started by hand with the intent the cache queued, with start id 1.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        File part = new File(cache.getFilePath(uri) + ".part");
        // Polls for up to 500 * 10 ms = 5 seconds until the first chunk reaches the part file.
        for (int i = 0; i < 500 && part.length() == 0; i++) {
            Thread.sleep(10);
        }
        // Idling delivers the status updates posted so far, so DOWNLOADING is visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DOWNLOADING, cache.getStatus(uri));
        cache.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri));
        // The cancel intent is handed to the same downloader with start id 2 while the first
        // download is still blocked.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Releasing the server lets the blocked read end so the download can react to the cancel.
        release.countDown();
        host.run();
        assertFalse(part.exists());
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CANCELLED, cache.getStatus(uri));
        // The download ends CANCELLED, with no DOWNLOADED or ERROR broadcast.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE CANCELLED"), events());
    }
}
