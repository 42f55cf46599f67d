/*
 * Runs playlist jobs in the background. LOAD reads a saved playlist from an app-private file and
 * accepts it only if it is not older than a maximum age. EXPAND builds a new playlist from the
 * current one's metadata plus track data from four string-array resources, and SAVE writes the
 * current playlist to a file. Jobs run one at a time on the IntentService worker thread, share
 * their result through a static current playlist, record progress as a status name in
 * SharedPreferences that the static queries read back, and announce outcomes through broadcasts.
 * CANCEL is handled in onStartCommand, which flags the service and cancels the running job's
 * storage or builder from the main thread.
 */
package com.mivorio.dev622020.app663222;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio188222_PlaylistManager extends IntentService {
    /**
     * This playlist is shared across the process, by every instance of the service and by callers
     * through the static getter and setter. LOAD and EXPAND replace it on success, and SAVE writes
     * it out. It is volatile so that a value set on the worker thread is seen by other threads.
     */
    private static volatile Playlist currentPlaylist = null;

    /**
     * An in-memory copy of the last status, kept in step with the stored value by setStatus and
     * reported by broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand on the main thread and read on the worker thread; nothing
     * in this class resets it for the life of this instance.
     */
    private volatile boolean cancelled = false;

    /**
     * The storage and builder of the current job are kept in fields so that onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile Playlist.Storage playlistFile;
    private volatile Playlist.Builder expander;

    public Audio188222_PlaylistManager() {
        super("Audio188222_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status stored by setStatus, so any component can query it without a reference to
     * the running service. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = getStatus(contextWrapper);
        return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = getStatus(contextWrapper);
        return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Replaces the shared playlist directly; a later SAVE writes whatever is set here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to an app-private file. A null playlist or a null or empty filename goes
     * straight to ERROR_SAVING with an error broadcast. On success the status becomes SAVED, and a
     * PLAYLIST_SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.Storage(playlist);
            try {
                if (this.playlistFile != null) {
                    // The storage state moves from RUNNING to DONE on success, or to FAILED on an
                    // IOException, so onDestroy can tell whether a write is still in flight.
                    this.playlistFile.state = Playlist.Storage.State.RUNNING;
                    DataOutputStream outputStream = null;
                    try {
                        // MODE_PRIVATE replaces any existing file of that name.
                        outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        this.playlistFile.write(outputStream);
                        this.playlistFile.state = Playlist.Storage.State.DONE;
                    } catch (IOException ioException) {
                        this.playlistFile.state = Playlist.Storage.State.FAILED;
                        // The exception is rethrown after marking FAILED, so the outer catch skips
                        // the success broadcast and falls through to ERROR_SAVING.
                        throw ioException;
                    } finally {
                        if (outputStream != null) {
                            // close sits in a nested finally so the stream is closed even if flush
                            // throws.
                            try {
                                outputStream.flush();
                            } finally {
                                outputStream.close();
                            }
                        }
                    }
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                }
                // Returns before the error path; only invalid input and a caught exception reach
                // the lines below.
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the status in the field and in SharedPreferences under STATUS. commit writes
     * synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast with the current status name. The filename and playlist id extras
     * are added only when non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only a job still pending or running is cancelled. A storage is left to finish while the
        // status is SAVING, and a builder in those states is cancelled through its own method.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.state == Playlist.Storage.State.PENDING) || (this.playlistFile.state == Playlist.Storage.State.RUNNING))) {
            this.playlistFile.state = Playlist.Storage.State.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.state == Playlist.Builder.State.PENDING) || (this.expander.state == Playlist.Builder.State.RUNNING))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. The action
     * selects LOAD, EXPAND or SAVE, and CANCEL does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.action.LOAD".equals(action)) {
                // The status is set to LOADING first; loadPlaylist then overwrites it with FRESH,
                // STALE, NOT_FOUND or ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that loaded just
                    // before a CANCEL is discarded and reported as CANCELLED_LOADING.
                    if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers can read it through getCurrentPlaylist; the status stays
                        // FRESH.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why the load failed: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the storage reported FAILED without
                        // throwing.
                        notLoadedIntent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty filename skips loading and reports ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that later changes to the shared field do not affect this
                // expand.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // A missing resource id gives 0; getStringArray then throws and the expand
                    // fails with ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test; savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expandedPlaylist = null;
                        // A builder left from an earlier expand is not reported a second time.
                        this.expander = null;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before building, so a CANCEL that
                            // arrives meanwhile can cancel it.
                            this.expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null) {
                                try {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The builder takes the source's id, title, author,
                                    // description, image URL and link; only the tracks come from
                                    // the four resource arrays, which are handed to addTracks
                                    // together.
                                    Playlist.Builder builder = this.expander;
                                    builder.author = sourcePlaylist.author;
                                    builder.description = sourcePlaylist.description;
                                    builder.imageUrl = sourcePlaylist.imageUrl;
                                    builder.link = sourcePlaylist.link;
                                    expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException notFoundException) {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancelled builder takes precedence over a built result. When the whole
                    // service was cancelled before the build, the last branch is skipped, so only
                    // one CANCELLED_EXPANDING broadcast goes out.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast, and
                        // a chained save writes that same instance. The status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the checks in savePlaylist, so an invalid request still
                // passes through SAVING on its way to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the named file and returns a playlist only when it is fresh. The clock is read before
     * loading, so the age is measured from when the request started, and a maxAgeMillis of 0 or
     * less turns the age check off. Example: with the one-day default of 86,400,000 ms, a file
     * stamped 90,000,000 ms earlier is STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        this.playlistFile = new Playlist.Storage();
        if (this.playlistFile != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                // A cancelled or failed storage returns null without changing the status.
                if ((!this.playlistFile.isCancelled()) && (this.playlistFile.state != Playlist.Storage.State.FAILED)) {
                    long playlistAgeMillis = currentTimeMillis - this.playlistFile.timestamp;
                    // A negative age means the timestamp is in the future, which is also treated
                    // as stale.
                    if ((maxAgeMillis > 0L) && ((playlistAgeMillis < 0L) || (playlistAgeMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = new Playlist(this.playlistFile, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfException) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Runs on the main thread as each intent is delivered, before it is queued. CANCEL is acted on
     * here because onHandleIntent would only reach it after the current job finished. The flag is
     * set, the running job's storage and builder are cancelled, and the service is asked to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.Storage.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
