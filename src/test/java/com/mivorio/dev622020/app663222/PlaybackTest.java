/*
 * Robolectric tests for the Audio188222 screen and AudioService. They cover the transport
 * controls, the seek bar and the blinking time while paused, and service binding when the screen
 * stops early. They also cover the toolbar and theme colours, the share and current-track menu
 * items, state broadcasts, repeat modes at track completion, and playback errors. The playlist,
 * menu, last and sent helpers come from PlaylistScreenTest, and AndroidHost runs queued work and
 * advances time with runFor. Most tests drive the app the way a user would and then read views,
 * service state or broadcasts.
 */
package com.mivorio.dev622020.app663222;

import static com.mivorio.dev622020.app663222.AudioService.State.*;
import static com.mivorio.dev622020.app663222.PlaylistScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the extras the service reads and broadcasts.
     */
    private static final String X = "com.mivorio.dev622020.app663222.extra.";

    private final AndroidHost host = new AndroidHost();
    private Audio188222 screen;

    private void start() {
        // setup takes the activity through its full launch, and host.run lets the services connect
        // and start playback.
        screen = Robolectric.buildActivity(Audio188222.class).setup().get();
        host.run();
    }

    /**
     * Clicks the view and then runs the host, so effects are visible before the next check.
     */
    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Gets the service directly and gives it a playlist, so commands can be tested without the
     * screen.
     */
    private AudioService service(Playlist playlist) {
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * Starts the service with an action and a track index, then runs the host.
     */
    private void command(String action, int index) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class).putExtra(X + "TRACK_INDEX", index));
        host.run();
    }

    /**
     * One long scenario through play, pause, seek, resume, next, previous and stop, checking the
     * service and the views at each step.
     */
    @Test
    public void playsAndShowsTheTransportState() {
        start();
        AudioService service = host.service(AudioService.class);
        // Launching the screen starts the first track on its own.
        assertEquals(Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals("Tone A", text(R.id.track_title));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(AndroidHost.TRACK_MS, bar.getMax());
        assertEquals("0:01", text(R.id.time_total));
        // After a second of playback the bar has moved at least 1000 and the current time reads
        // one second.
        host.runFor(1000);
        assertTrue(bar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        tap(R.id.pause);
        assertEquals(Paused, service.getState());
        assertEquals(View.VISIBLE, shown(R.id.play));
        // While paused, the current time hides after 500 ms and shows again after another 500 ms.
        host.runFor(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        host.runFor(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        // Calling the listener with fromUser true seeks the service: 300 ms is broadcast as the
        // new position and shown as "0:00".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 300, true);
        host.run();
        assertEquals(300, service.getCurrentPosition());
        assertEquals(300, last(host, "POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", 0));
        assertEquals("0:00", text(R.id.time_current));

        tap(R.id.play);
        assertEquals(Playing, service.getState());
        // Resuming continues from the seek point rather than starting over.
        assertTrue(service.getCurrentPosition() >= 300);
        tap(R.id.next);
        assertEquals("Tone C sharp", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(Playing, service.getState());
        tap(R.id.stop);
        assertEquals(Stopped, service.getState());
        tap(R.id.play);
        assertEquals(Playing, service.getState());
        // The stop action is also reachable from the options menu and must leave the play button
        // showing.
        menu(screen).performIdentifierAction(R.id.stop, 0);
        host.run();
        assertEquals(Stopped, service.getState());
        assertEquals(View.VISIBLE, shown(R.id.play));
    }

    /**
     * A screen stopped before its two service connections complete must drop both, and on restart
     * it binds them again. Every receiver it registers must be flagged not exported.
     */
    @Test
    public void screenStoppedBeforeItsServicesConnectReleasesThemAndTakesOnlyTheAppsBroadcasts() {
        ActivityController<Audio188222> controller = Robolectric.buildActivity(Audio188222.class).create().start();
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            // Masking the flags lets a receiver carry other flags as long as this one is set.
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
        }
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
        controller.stop();
        assertEquals(List.of(), shadowOf(host.app).getBoundServiceConnections());
        controller.start();
        host.run();
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
    }

    /**
     * The controls' background is cleared before start, so the primary colour seen afterwards must
     * have been set during start-up.
     */
    @Test
    public void screenBaseSetsTitleMenuAndThemeColours() {
        ActivityController<Audio188222> controller = Robolectric.buildActivity(Audio188222.class).create();
        screen = controller.get();
        View controls = screen.findViewById(R.id.music_controls);
        controls.setBackground(null);
        controller.start().postCreate(null).resume().visible();
        host.run();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals("Playlist", toolbar.getTitle().toString());
        assertEquals(0, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertTrue(toolbar.getMenu().findItem(R.id.share).isVisible());
        assertEquals(screen.getColor(R.color.primary), ((ColorDrawable) controls.getBackground()).getColor());
        // The expected tint is textColorPrimary resolved from ToolbarTheme, and the play icon must
        // carry it with SRC_IN.
        int active = new ContextThemeWrapper(screen, R.style.ToolbarTheme)
                .obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary}).getColor(0, 0);
        assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }

    /**
     * After skipping to the second track, sharing sends plain text naming it. The current-track
     * menu item shows a toast.
     */
    @Test
    public void menuSharesThePlayingTrackAndFindsTheCurrentOne() {
        start();
        tap(R.id.next);
        menu(screen).performIdentifierAction(R.id.share, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone C sharp", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(screen).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Plays track 1 by command and checks the extras of the state broadcast, then the sequence of
     * states through pause, play and stop.
     */
    @Test
    public void serviceBroadcastsEachStateWithItsExtras() {
        AudioService service = service(playlist(host.app));
        command(service.getPlayAction(), 1);
        Intent playing = last(host, "STATE_CHANGED");
        assertEquals(service.getPlaylist().getItem(1), playing.getParcelableExtra(X + "CURRENT_ITEM"));
        assertEquals(PlayerType.STREAM.ordinal(), playing.getIntExtra(X + "PLAYER_TYPE", -1));
        assertEquals("Tone C sharp", last(host, "NOW_PLAYING_TEXT_CHANGED").getStringExtra(X + "NOW_PLAYING_TEXT"));
        command(service.getPauseAction(), 1);
        command(service.getPlayAction(), 1);
        command(service.getStopAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"),
                sent(host, "STATE_CHANGED").stream().map(i -> i.getStringExtra(X + "STATE")).collect(Collectors.toList()));
        // Pausing, resuming and stopping the same index sends only the one track change.
        assertEquals(1, sent(host, "TRACK_CHANGED").size());
        // After a stop the service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
    }

    /**
     * Each runFor of one track length ends the current track. With the repeat mode unchanged,
     * track 2 moves on to 3 and then playback stops after 3. ONE_TRACK replays 3, and ALL_TRACKS
     * wraps from 3 to 0.
     */
    @Test
    public void completionFollowsTheRepeatMode() {
        AudioService service = service(playlist(host.app));
        command(service.getPlayAction(), 2);
        host.runFor(AndroidHost.TRACK_MS);
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertEquals(Playing, service.getState());
        host.runFor(AndroidHost.TRACK_MS);
        assertEquals(Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 3);
        host.runFor(AndroidHost.TRACK_MS);
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertEquals(Playing, service.getState());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        host.runFor(AndroidHost.TRACK_MS);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(Playing, service.getState());
    }

    /**
     * A playlist folder that does not exist makes track 0 fail at once. A media error scheduled at
     * 500 ms stops track 3 after it has started, and both failures send an error message naming
     * the track.
     */
    @Test
    public void unplayableTracksReportAnErrorAndStop() {
        Playlist playlist = playlist(host.app);
        playlist.folder = "missing";
        AudioService service = service(playlist);
        command(service.getPlayAction(), 0);
        assertEquals(Stopped, service.getState());
        assertEquals("Could not play \"Tone A\"", last(host, "ERROR").getStringExtra(X + "ERROR_MESSAGE"));

        // Every media source now reports one track length with an error scheduled at 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AndroidHost.TRACK_MS, 0);
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        command(service.getPlayAction(), 3);
        assertEquals(Playing, service.getState());
        host.runFor(500);
        assertEquals(Stopped, service.getState());
        assertEquals("Could not play \"Live radio\"", last(host, "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }
}
