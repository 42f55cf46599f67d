/*
 * Robolectric tests for the Audio188222 playlist screen, the Audio188222_PlaylistManager service
 * and the Playlist model behind them. The helpers find the row container and the toolbar menu,
 * build a playlist from the four parallel track resource arrays, pick broadcasts by action suffix,
 * and build manager intents whose extras all start with X. Screen tests click rows, indicators and
 * menu items, then check AudioService state, the saved preferences and the checkmarks. Manager
 * tests send LOAD, EXPAND, SAVE and CANCEL for the one file FILE and read the outcome from the
 * STATUS and FILENAME extras of the PLAYLIST_* and ERROR broadcasts.
 */
package com.mivorio.dev622020.app663222;

import static com.mivorio.dev622020.app663222.Playlist.AdvanceType.*;
import static com.mivorio.dev622020.app663222.Playlist.RepeatMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev622020.app663222.Playlist.ShuffleMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * Prefix of every extra key the manager reads or broadcasts; each name is appended to it, as
     * in X + "STATUS".
     */
    private static final String X = "com.mivorio.dev622020.app663222.PlaylistManager.extra.";
    /**
     * A file in the app's private files directory, used both by the manager tests and by the
     * screen's own save on first start.
     */
    private static final String FILE = "Audio188222_playlist.json";

    /**
     * The recycler's first child holds one view per track, so child i is the row of track i.
     */
    private static ViewGroup rows(Audio188222 screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    static Menu menu(Audio188222 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Builds a playlist with id "Audio188222/p" from the four resource arrays, which are read
     * index by index as one track each; the tests expect four tracks from them.
     */
    static Playlist playlist(Context context) {
        Resources r = context.getResources();
        return new Playlist.Builder("Audio188222/p", "P").addTracks(r.getStringArray(R.array.Audio188222_track_files),
                r.getStringArray(R.array.Audio188222_track_titles), r.getStringArray(R.array.Audio188222_track_descriptions),
                r.getStringArray(R.array.Audio188222_track_types)).build();
    }

    /**
     * Matching on "." + action keeps PLAYLIST_LOADED from matching ".PLAYLIST_NOT_LOADED", whose
     * text before "LOADED" is "_NOT_" and not a dot. Results keep the order of sending.
     */
    static List<Intent> sent(AndroidHost host, String action) {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith("." + action)).collect(Collectors.toList());
    }

    /**
     * Returns null when nothing matched, so tests can assert that an action was never sent.
     */
    static Intent last(AndroidHost host, String action) {
        List<Intent> list = sent(host, action);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * Explicit intent to the manager service with SAVE_AFTER_EXPANDING set and all four resource
     * ids; tests drop one of these extras to force an expand error.
     */
    private static Intent manager(AndroidHost host, String action, String file) {
        return new Intent("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.action." + action, null, host.app, Audio188222_PlaylistManager.class)
                .putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio188222_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio188222_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio188222_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio188222_track_types);
    }

    /**
     * Starts the service and then calls host.run(), so the broadcasts are checked only after that
     * call.
     */
    private static void run(AndroidHost host, String action, String file) {
        host.app.startService(manager(host, action, file));
        host.run();
    }

    @Test
    public void listsEveryTrackAndPlaysTheTappedRow() {
        AndroidHost host = new AndroidHost();
        Audio188222 screen = Robolectric.buildActivity(Audio188222.class).setup().get();
        host.run();

        ViewGroup rows = rows(screen);
        String[] titles = screen.getResources().getStringArray(R.array.Audio188222_track_titles);
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        // Before any tap the first row is the activated one.
        assertTrue(rows.getChildAt(0).isActivated());

        rows.getChildAt(2).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(titles[2], service.getNowPlayingText());
        // The activation moves with the played track: row 2 is activated after the tap and row 0
        // no longer is.
        assertTrue(rows(screen).getChildAt(2).isActivated());
        assertFalse(rows(screen).getChildAt(0).isActivated());

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows(screen).getChildAt(1).createContextMenu(menu);
        // The context menu header is the row's track title, and its first item is the track info
        // entry with item id 1.
        assertEquals(titles[1], menu.getHeaderTitle().toString());
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
        assertEquals(1, menu.getItem(0).getItemId());
    }

    @Test
    public void buildsFromResourcesAtOnceWhenThePlaylistIsNotExpandable() throws Exception {
        AndroidHost host = new AndroidHost();
        PackageManager pm = host.app.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo.metaData
                .putBoolean("playlist_expandable", false);
        Audio188222 screen = Robolectric.buildActivity(Audio188222.class).setup().get();
        assertEquals(4, rows(screen).getChildCount());
        assertEquals(PlaylistStatus.UNKNOWN, Audio188222_PlaylistManager.getStatus(screen));
        host.run();
        assertEquals(AudioService.State.Playing, host.service(AudioService.class).getState());
    }

    @Test
    public void shuffleAndRepeatSwitchFromButtonsAndMenu() {
        AndroidHost host = new AndroidHost();
        Audio188222 screen = Robolectric.buildActivity(Audio188222.class).setup().get();
        host.run();
        AudioService service = host.service(AudioService.class);
        // Preferences file with mode 0; the mode names are stored as strings, such as "SHUFFLE"
        // and "ALL_TRACKS".
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev622020.app663222.AudioActivity", 0);

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        // After shuffling, the current track (index 0) is still the first entry of the shuffle
        // order.
        assertEquals(0, (int) service.getPlaylist().shuffleOrder.get(0));
        screen.findViewById(R.id.indicator_repeat).performClick();
        // From the starting mode, the first click on the repeat indicator gives single-track
        // repeat and the second gives repeat of all tracks.
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(ALL_TRACKS, service.getRepeatMode());

        Menu menu = menu(screen);
        // The menu items set the modes directly instead of cycling: shuffle off becomes
        // "SEQUENTIAL" and single repeat becomes ONE_TRACK.
        menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(ONE_TRACK, service.getRepeatMode());
        // onPrepareOptionsMenu is called before the checkmarks are read, and after it exactly one
        // repeat item is checked.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void managerLoadsExpandsAndSaves() throws Exception {
        AndroidHost host = new AndroidHost();
        run(host, "LOAD", FILE);
        // Loading a file that does not exist yet gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
        assertEquals("NOT_FOUND", last(host, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        // An empty playlist with the same id gives EXPAND something to fill; after it the playlist
        // has four tracks and the status is SAVED because SAVE_AFTER_EXPANDING is true.
        Audio188222_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Audio188222/p", "P").build());
        run(host, "EXPAND", FILE);
        assertEquals("Audio188222/p", last(host, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(4, Audio188222_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Audio188222_PlaylistManager.getStatus(host.app));

        Audio188222_PlaylistManager.getCurrentPlaylist().setCurrentIndex(2);
        run(host, "SAVE", FILE);
        // Clearing the current playlist makes the next LOAD take its data from the file; current
        // index 2 comes back as "Tone E".
        Audio188222_PlaylistManager.setCurrentPlaylist(null);
        run(host, "LOAD", FILE);
        assertEquals(FILE, last(host, "PLAYLIST_LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, Audio188222_PlaylistManager.getStatus(host.app));
        assertEquals("Tone E", Audio188222_PlaylistManager.getCurrentPlaylist().getCurrentItem().title);

        File file = host.app.getFileStreamPath(FILE);
        // Moves the saved timestamp back by 86400001 ms, one day plus 1 ms; LOAD then answers
        // STALE, and the count of PLAYLIST_LOADED stays at the one from before.
        Files.write(file.toPath(), new JSONObject(new String(Files.readAllBytes(file.toPath())))
                .put("timestamp", System.currentTimeMillis() - 86400001L).toString().getBytes());
        run(host, "LOAD", FILE);
        assertEquals("STALE", last(host, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals(1, sent(host, "PLAYLIST_LOADED").size());
    }

    @Test
    public void firstStartExpandsLaterStartLoadsAndRefreshExpandsAgain() {
        AndroidHost host = new AndroidHost();
        ActivityController<Audio188222> first = Robolectric.buildActivity(Audio188222.class).setup();
        host.run();
        // The first activity is torn down before the second is built, so the second start finds
        // the saved file and loads it without expanding again.
        first.pause().stop().destroy();
        assertEquals(1, sent(host, "PLAYLIST_EXPANDED").size());
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        assertNull(last(host, "PLAYLIST_LOADED"));

        Audio188222 screen = Robolectric.buildActivity(Audio188222.class).setup().get();
        host.run();
        assertNotNull(last(host, "PLAYLIST_LOADED"));
        assertEquals(1, sent(host, "PLAYLIST_EXPANDED").size());
        assertEquals(4, rows(screen).getChildCount());

        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        // Refresh shows an action view on its item while the expand is pending; after host.run() a
        // second PLAYLIST_EXPANDED has been sent and the action view is gone.
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        host.run();
        assertEquals(2, sent(host, "PLAYLIST_EXPANDED").size());
        assertNull(refresh.getActionView());
    }

    @Test
    public void playlistSurvivesAJsonRoundTripAndKnowsItsPeers() throws Exception {
        AndroidHost host = new AndroidHost();
        Playlist playlist = playlist(host.app);
        playlist.repeatMode = ALL_TRACKS;
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // Shuffle mode, repeat mode, current index and a shuffled order are all set before
        // writing, so the round trip checks each of them.
        playlist.shuffle();
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            new Playlist.Storage(playlist).write(out);
        }
        Playlist.Storage storage = new Playlist.Storage();
        storage.load(host.app, FILE);
        Playlist copy = new Playlist(storage, host.app, (byte) 0);
        assertEquals(playlist.items, copy.items);
        assertEquals(playlist.shuffleOrder, copy.shuffleOrder);
        assertEquals(2, copy.getCurrentIndex());
        assertEquals(ShuffleMode.SHUFFLE, copy.shuffleMode);
        assertEquals(ALL_TRACKS, copy.repeatMode);
        // The folder equals the part of the id "Audio188222/p" before the slash.
        assertEquals("Audio188222", copy.folder);
        assertTrue(copy.isSame(playlist));
        // isSame compares by id: a playlist with id "Audio188222/q" and the same name is not the
        // same, and null is not either.
        assertFalse(copy.isSame(new Playlist.Builder("Audio188222/q", "P").build()));
        assertFalse(copy.isSame(null));
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = playlist(new AndroidHost().app);
        p.setCurrentIndex(3);
        // With four tracks, current index 3 and repeat off, next gives -1 for both kinds of
        // advance and the index stays 3.
        assertEquals(-1, p.next(MANUAL));
        assertEquals(-1, p.next(AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = ONE_TRACK;
        // Single-track repeat replays 3 on an automatic advance, but a manual next still stops at
        // the end with -1.
        assertEquals(3, p.next(AUTOMATIC));
        assertEquals(-1, p.next(MANUAL));
        p.repeatMode = ALL_TRACKS;
        assertEquals(0, p.next(MANUAL));
        // Repeat of all tracks wraps both ways: next from 3 gives 0, and previous from 0 gives 3.
        assertEquals(3, p.previous());
        p.repeatMode = OFF;
        assertEquals(2, p.previous());
        p.setCurrentIndex(0);
        // With repeat off, previous at index 0 returns 0 instead of -1.
        assertEquals(0, p.previous());

        p.setCurrentIndex(2);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.shuffle();
        // The walk starts at the current index 2, and it must equal the whole shuffle order, so
        // the shuffle puts the current track first.
        List<Integer> order = new ArrayList<>(Arrays.asList(2));
        for (int i; (i = p.next(MANUAL)) != -1; ) {
            order.add(i);
        }
        assertEquals(p.shuffleOrder, order);
        assertEquals(Arrays.asList(0, 1, 2, 3), order.stream().sorted().collect(Collectors.toList()));
        // After the walk the current track is the last entry of the order (position 3), so
        // previous returns the entry at position 2.
        assertEquals(order.get(2), (Integer) p.previous());
    }

    @Test
    public void managerReportsErrorsAndCancels() {
        AndroidHost host = new AndroidHost();
        Audio188222_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, LOAD without a file name, EXPAND and SAVE give ERROR_LOADING,
        // ERROR_EXPANDING and ERROR_SAVING, the first three entries of the expected list.
        run(host, "LOAD", null);
        run(host, "EXPAND", FILE);
        run(host, "SAVE", FILE);

        Audio188222_PlaylistManager.setCurrentPlaylist(playlist(host.app));
        Intent noTitles = manager(host, "EXPAND", FILE);
        noTitles.removeExtra(X + "TITLES_RES_ID");
        host.app.startService(noTitles);
        host.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio188222_PlaylistManager.getStatus(host.app));
        Audio188222_PlaylistManager manager = host.service(Audio188222_PlaylistManager.class);
        // onStartCommand is called directly with start ids 10 to 12, so all three commands arrive
        // before host.run(); CANCEL then yields CANCELLED_EXPANDING and CANCELLED_LOADING in that
        // order, and no PLAYLIST_EXPANDED is ever sent.
        manager.onStartCommand(manager(host, "EXPAND", FILE), 0, 10);
        manager.onStartCommand(manager(host, "LOAD", FILE), 0, 11);
        manager.onStartCommand(manager(host, "CANCEL", FILE), 0, 12);
        host.run();
        List<String> errors = sent(host, "ERROR").stream().map(i -> i.getStringExtra(X + "STATUS")).collect(Collectors.toList());
        assertEquals(Arrays.asList("ERROR_LOADING", "ERROR_EXPANDING", "ERROR_SAVING", "ERROR_EXPANDING", "CANCELLED_EXPANDING",
                "CANCELLED_LOADING"), errors);
        assertNull(last(host, "PLAYLIST_EXPANDED"));
    }
}
