/*
 * Owns one MediaPlayer at a time and drives it through Stopped, Preparing, Playing and Paused for
 * the tracks of the Playlist it is given. Start intents choose play, pause, stop, previous or
 * next; playTrack builds a new player per track, and the MediaPlayer callbacks then start
 * playback, advance on completion or fall back to Stopped on error. State changes made while
 * running go through setState, which mirrors the state into the playlist and broadcasts it with
 * the player type and current item. Without a playlist, play, previous and next do nothing, while
 * pause and stop still act.
 */
package com.mivorio.dev622020.app663222;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Bound and started service that plays the tracks of one playlist with a MediaPlayer. Commands
 * arrive as start intents (the get...Action() strings); every change is sent out as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; isPrepared treats only Playing and
     * Paused as having a usable player.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.mivorio.dev622020.app663222.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev622020.app663222.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev622020.app663222.extra.";

    /** Where, in ms, the next prepared track begins when auto resume is on. */
    public int startPosition;

    private boolean autoResume;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * Only changed by a PLAY intent and sent with every STATE_CHANGED broadcast.
     */
    private int playerType = PlayerType.STREAM.ordinal();

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            if (ACTION_PLAY.equals(action)) {
                // The player type is taken from every PLAY intent, even when there is no playlist
                // to play.
                playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
                if (playlist != null) {
                    // Without a TRACK_INDEX extra the current index is used, which play turns into
                    // 0 when it is -1.
                    play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex()));
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    // previous and next return -1 when there is no track to move to; nothing is
                    // changed then, so the current track keeps playing.
                    int index = playlist.previous();
                    if (index != -1) {
                        playTrack(index);
                    }
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    int index = playlist.next(Playlist.AdvanceType.MANUAL);
                    if (index != -1) {
                        playTrack(index);
                    }
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted to redeliver a
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // State is set directly, not through setState, so no broadcast goes out while the service
        // is being destroyed.
        state = State.Stopped;
        if (playlist != null) {
            playlist.playerState = state;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly attached playlist picks up the current state at once.
            playlist.playerState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** The track the player holds or last held; null before the first play. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when a prepared player exists, that is while playing or paused. */
    public boolean isPrepared() {
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public int getCurrentPosition() {
        // -1 means no prepared player, including while Preparing.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
        // The broadcast goes out even when no player is prepared, carrying the requested position.
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Resumes the track at index when it is the paused one, else starts it. With no current
     * index (-1) the first track is played.
     */
    private void play(int index) {
        if (index == -1) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Resumes in place only when paused on the same item; any other case, including a paused
        // but different track, builds a new player that starts from the beginning or from
        // startPosition.
        if (state == State.Paused && player != null && AudioItem.isSameItem(item, currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        } else {
            playTrack(index);
        }
    }

    /**
     * Makes the track at index current and prepares a new player for it. Assets are read from
     * the playlist's folder; anything else is handed to the player as a uri.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, so at most one player exists.
        releasePlayer();
        // Compared before currentItem is replaced; replaying the same item sends no TRACK_CHANGED.
        boolean trackChanged = !AudioItem.isSameItem(item, currentItem);
        currentItem = item;
        if (trackChanged) {
            sendBroadcast(newBroadcast("TRACK_CHANGED"));
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // For example folder "music" and uri "a.mp3" open the asset "music/a.mp3"; an
                // empty or null folder opens "a.mp3".
                String path = playlist.folder == null || playlist.folder.length() == 0
                        ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player does not need the descriptor after setDataSource returns, so it
                    // is closed here whether or not that call failed.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A bad source goes straight to Stopped with an ERROR broadcast, skipping Preparing.
            playbackFailed();
            return;
        }
        setState(State.Preparing);
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
        // The listeners were set before this call, so onPrepared or onError receives the outcome.
        player.prepareAsync();
    }

    private void pause() {
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is not reset here, so it applies to every track prepared while auto resume
        // is on.
        if (autoResume && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(State.Playing);
    }

    /** Plays on by the playlist's shuffle and repeat modes, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC, unlike the MANUAL used by the next action, lets the playlist tell the end of
        // a track from a skip.
        int next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (next != -1) {
            playTrack(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void playbackFailed() {
        releasePlayer();
        setState(State.Stopped);
        Intent intent = newBroadcast("ERROR");
        // currentItem already names the failing track, since playTrack sets it before opening the
        // source.
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, getNowPlayingText()));
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so isPrepared turns false and a second release is skipped.
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        // Null when stop is sent before the first track was ever played.
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // CATEGORY_DEFAULT is added to every broadcast, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
