/*
 * Tests for the track info entry of the row context menu (group 6): a progress dialog appears at
 * once, the details are fetched, and then an info dialog replaces it. Asset and remote tracks get
 * their tags from the media metadata retriever, whose results the tests preset; the live stream
 * gets its server status from a local HttpServer page. The helpers open the menu, read visible
 * text fields, check hidden ones, and check that no info dialog was made when a fetch fails or is
 * cancelled. Two further tests parse ShoutcastInfo status pages directly.
 */
package com.mivorio.dev622020.app663222;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Line separator used to build the expected multi-line texts.
     */
    private static final String N = System.lineSeparator();
    private AndroidHost host;
    private Audio188222 screen;

    @Before
    public void start() {
        host = new AndroidHost();
        screen = Robolectric.buildActivity(Audio188222.class).setup().get();
        host.run();
    }

    /** The context menu item of a playlist row in the given group, or null. */
    static MenuItem menuItem(Audio188222 screen, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void choose(Audio188222 screen, int row, int group) {
        screen.onContextItemSelected(menuItem(screen, row, group));
    }

    /**
     * The progress dialog must be showing right after the choice, before host.run().
     */
    private void trackInfo(int row) {
        choose(screen, row, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    private AudioItem item(int index) {
        return host.service(AudioService.class).getPlaylist().getItem(index);
    }

    private Dialog infoDialog() {
        // No managed dialog with id 3 may exist, and the latest dialog must be showing and must
        // not be the progress dialog.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void assertGone(Dialog dialog, int... ids) {
        for (int id : ids) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    private void assertNoDialogLeft() {
        // The latest dialog is still the progress dialog, so no info dialog was created after it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private HttpServer serve(int code, String page) throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server answers only "/7.html", so the live-stream test sees data only if the screen
        // requests that path on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes();
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points row 3, the live stream, at this server.
        item(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        return server;
    }

    @Test
    public void assetTrackShowsItsTagsAfterTheProgressDialog() throws Exception {
        long offset;
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio188222/tone_a.wav")) {
            offset = fd.getStartOffset();
        }
        // Descriptor-based data sources become "asset@" plus the start offset, so the preset
        // metadata is keyed by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), METADATA_KEY_TITLE, "Tagged A");
        trackInfo(0);
        host.run();
        Dialog info = infoDialog();
        assertEquals("Tagged A", text(info, R.id.title_text));
        // The title comes from the tag; fields without data are GONE instead of empty.
        assertGone(info, R.id.artist_text, R.id.album_heading, R.id.year_line, R.id.shoutcast_text, R.id.description_text);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        List<Runnable> background = new ArrayList<>();
        // Background work is collected instead of run, so the progress dialog can be cancelled
        // before the fetch does anything.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.run();
        background.forEach(Runnable::run);
        host.run();
        // After the collected work runs, the latest dialog is still the cancelled progress dialog,
        // so no info dialog appeared.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void remoteFileShowsTheTagsReadFromItsUrl() {
        item(1).uri = "http://tracks.invalid/song.mp3";
        // The metadata is keyed by the URL string, so the fetch makes no network request.
        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, METADATA_KEY_TITLE, "Remote song");
        trackInfo(1);
        host.run();
        assertEquals("Remote song", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void liveStreamShowsTheServersStatus() throws Exception {
        HttpServer server = serve(200, "<html><body>12,1,30,100,20,128,Artist - Song</body></html>");
        try {
            trackInfo(3);
            host.run();
            Dialog info = infoDialog();
            // The title is the track title, a blank line, and the song from the last field of the
            // status line.
            assertEquals("Live radio" + N + N + "Artist - Song", text(info, R.id.title_text));
            // The fields of "12,1,30,100,20,128,..." read as current listeners 12, the 1 shown as
            // online, peak 30, maximum 100, unique 20 and bitrate 128.
            assertEquals("The stream is online" + N + "Listeners: 12 (20 unique)" + N + "Peak listeners: 30" + N
                    + "Maximum listeners: 100" + N + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
            assertEquals("A live stream from a SHOUTcast server", text(info, R.id.description_text));
            assertGone(info, R.id.artist_heading, R.id.album_text, R.id.year_text);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFailedFetchClosesTheProgressDialogAndShowsNoInfo() throws Exception {
        for (String page : new String[] { null, "<html><body>junk</body></html>" }) {
            // String.valueOf turns the null page into the body "null", served with 404; the second
            // page is served with 200 but has no valid fields.
            HttpServer server = serve(page == null ? 404 : 200, String.valueOf(page));
            try {
                trackInfo(3);
                host.run();
                assertNoDialogLeft();
            } finally {
                server.stop(0);
            }
        }
        item(1).uri = "http://tracks.invalid/broken.mp3";
        // A retriever that throws IllegalArgumentException for the remote file also ends with no
        // info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(1).uri), new IllegalArgumentException());
        trackInfo(1);
        host.run();
        assertNoDialogLeft();
    }

    @Test
    public void trackInfoListenerFillsTheInfoDialog() {
        TrackInfo info = new TrackInfo();
        info.artist = "Artist";
        info.album = "Album";
        // The listener is called directly; title and description show item 2's values next to the
        // given artist and album.
        new Audio188222_TrackInfoListener(screen, item(2)).onTrackInfo(info);
        Dialog dialog = infoDialog();
        assertEquals("Tone E", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("A 659 Hz tone", text(dialog, R.id.description_text));
        assertGone(dialog, R.id.year_heading, R.id.shoutcast_heading);
    }

    @Test
    public void statusPageTitleKeepsItsCommas() {
        // Upper-case tags and attributes on BODY are accepted, and everything after the sixth
        // comma stays in the title, commas included.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><BODY bgcolor=\"#fff\">3,0,9,50,2,64,Hello, World, Again</BODY></HTML>");
        assertEquals(3, info.currentListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Hello, World, Again", info.getSongTitle());
    }

    @Test
    public void shortOrMalformedStatusPagesAreRejected() {
        // Rejected: a line with no body tags, a line with only six fields, and a non-numeric
        // second field.
        for (String page : new String[] { "12,1,30,100,20,128,Song", "<body>12,1,30,100,20,128</body>",
                "<body>12,up,30,100,20,128,Song</body>" }) {
            assertThrows(page, IllegalArgumentException.class, () -> ShoutcastInfo.parse(page));
        }
    }
}
