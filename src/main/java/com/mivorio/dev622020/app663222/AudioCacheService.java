/*
 * Runs an Android service that keeps a map of audio URIs to cache entries. It starts downloads of
 * those URIs into a cache directory, deletes cached files, and saves and loads the map itself.
 * Requests arrive as start intents or through the binder, which exposes the service object. The
 * store methods pass through to the current map and fall back to empty values once onDestroy has
 * dropped it. Download, save and load work runs in separate services, and three inner receivers
 * registered in onCreate take their result broadcasts, update the map and re-announce each outcome
 * as this service's own broadcasts. The name of the save or load in flight is kept so repeat
 * requests are skipped and replies for other names are ignored, and a load held in pendingLoadName
 * starts once a save finishes.
 */
package com.mivorio.dev622020.app663222;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

    private final Handler handler = new Handler();

    /**
     * Name of the file the current map was last loaded from. Only a successful LOADED sets it, and
     * onDestroy saves back to it, so while it stays empty the final save does nothing.
     */
    String cacheFileName = "";
    /**
     * A load held back until a running save ends; the saver receiver starts it on SAVED, CANCELLED
     * or ERROR, and loadCache clears it when it starts that same name itself.
     */
    String pendingLoadName = "";
    /**
     * Backing store for every interface method here. A loaded map replaces it and onDestroy sets
     * it to null, which is why each delegate checks it for null first.
     */
    AudioCacheStore cacheMap = new AudioCacheMap();

    /**
     * Outside listener that receives each status change after the service has broadcast it as
     * STATUS_CHANGE.
     */
    private StatusListener statusListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean isSaving;
    /**
     * Name of the save in flight, or empty when idle. saveCache skips a request for this same
     * name, and the saver receiver accepts results only for it.
     */
    private String saveFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean isLoading;
    /**
     * Name of the load in flight, or empty when idle; it plays the same guarding role for loads
     * that saveFileName plays for saves.
     */
    private String loadFileName;

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getCachePath();
        } else {
            return "";
        }
    }

    @Override
    public final void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Like the other setters, this does nothing once the map has been dropped, so calls made after
     * onDestroy are lost without any error.
     */
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String path) {
        if (cacheMap != null) {
            cacheMap.setFilePath(fromUri, path);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Returns true when the file is already cached or a download was handed to FileDownloader. It
     * returns false for a null or empty URI, a dropped map, or no network connection. Example:
     * with overwrite false, an item marked downloaded and its file present, the status becomes
     * READY, ALREADY_IN_CACHE is broadcast with the path and autoplay flag, nothing is fetched and
     * the result is true.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
        boolean queuedOrCached = false;
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                boolean doDownload = true;
                // An item marked downloaded whose file is gone from disk falls through and is
                // fetched again. With overwrite true this check is skipped, and the file is
                // fetched whenever the device is online.
                if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                    String filePath = cacheMap.getFilePath(fromUri);
                    if (new File(filePath).exists()) {
                        doDownload = false;
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev622020.app663222.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev622020.app663222.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev622020.app663222.extra.TO_PATH", filePath);
                        intent.putExtra("com.mivorio.dev622020.app663222.extra.AUTOPLAY", autoplay);
                        sendBroadcast(intent);
                    }
                }

                if (doDownload) {
                    // Offline, the item's status is left as it was and the method returns false.
                    if (NetworkUtil.isConnected()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                        // The cache directory must exist before the downloader writes into it. The
                        // generated path is stored on the item so that the DOWNLOADED handling and
                        // a later delete use the same file.
                        new File(cacheMap.getCachePath()).mkdirs();
                        String fileName = cacheMap.generatePath(fromUri);
                        cacheMap.setFilePath(fromUri, fileName);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev622020.app663222.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev622020.app663222.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                        intent.putExtra("com.mivorio.dev622020.app663222.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev622020.app663222.extra.AUTOPLAY", autoplay);
                        intent.putExtra("com.mivorio.dev622020.app663222.extra.OVERWRITE", false);
                        ArrayList<String> mimeTypes = new ArrayList<>();
                        mimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.mivorio.dev622020.app663222.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                        startService(intent);
                        queuedOrCached = true;
                    }
                } else {
                    queuedOrCached = true;
                }
            }
        }
        return queuedOrCached;
    }

    /**
     * Generic error broadcast with an empty FILE extra; it is used when there is no message or
     * file to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev622020.app663222.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev622020.app663222.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so receivers compare it against CacheStatus names.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev622020.app663222.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev622020.app663222.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev622020.app663222.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cacheMap != null && cacheMap.hasItem(fromUri);
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        return cacheMap != null && cacheMap.isDownloaded(fromUri);
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fromUri) {
        return cacheMap != null? cacheMap.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cacheMap != null? cacheMap.getFilePath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cacheMap != null? cacheMap.getFileName(fromUri) : "";
    }

    @Override
    public final String generatePath(String fromUri) {
        return cacheMap != null? cacheMap.generatePath(fromUri) : "";
    }

    /**
     * Passes the map to the AudioCacheSaver service as a parcelable extra. Nothing happens for a
     * null or empty name, a dropped map, or the name already being saved. The outcome arrives
     * later at AudioCacheSaverReceiver.
     */
    final void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(saveFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map must be an AudioCacheMap here, which is the type this class creates and
            // loads.
            saveIntent.putExtra("com.mivorio.dev622020.app663222.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
            saveIntent.putExtra("com.mivorio.dev622020.app663222.extra.FILENAME", fileName);
            isSaving = true;
            saveFileName = fileName;
            startService(saveIntent);
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless the name is empty, the map is gone, or that name
     * is already loading. It does not check whether a save is running. The loaded map replaces the
     * current one only when AudioCacheLoaderReceiver gets LOADED for the same name.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(loadFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev622020.app663222.extra.FILENAME", fileName);
            isLoading = true;
            loadFileName = fileName;
            startService(loadIntent);
            // Clears the held-back load when this call serves it, so the saver receiver does not
            // start it a second time.
            if (fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Returns true as soon as a downloaded item is found while online, before the file is actually
     * removed; the real outcome comes later as a DELETED or ERROR broadcast. It returns false when
     * offline, for an empty URI, or when the item is not marked downloaded. An item with an empty
     * path still returns true, but nothing changes.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean isSuccess = false;
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Deletion is refused entirely while there is no network connection.
                boolean doDelete = NetworkUtil.isConnected();
                if (doDelete) {
                    if (cacheMap.isDownloaded(fromUri)) {
                        isSuccess = true;
                        final String path = cacheMap.getFilePath(fromUri);
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                // FileDeleteTask removes the file, and its callback then updates
                                // the item and broadcasts the result.
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean isSuccess) {
                                        // onDestroy may have dropped the map while the task ran.
                                        if (cacheMap == null) {
                                            return;
                                        }
                                        if (isSuccess) {
                                            cacheMap.setDownloaded(fromUri, false);
                                            // After a deletion the entry stays in the map, not
                                            // downloaded and with status READY, so a later
                                            // download fetches the file again.
                                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                            Intent intent = new Intent();
                                            intent.setAction("com.mivorio.dev622020.app663222.AudioCache.broadcast.DELETED");
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.putExtra("com.mivorio.dev622020.app663222.extra.FROM_URI", fromUri);
                                            intent.putExtra("com.mivorio.dev622020.app663222.extra.TO_PATH", path);
                                            sendBroadcast(intent);
                                        } else {
                                            // The error message names the path that could not be
                                            // deleted, and FILE carries the URI.
                                            String errorMessage = getString(R.string.unable_to_delete_file, path);
                                            Intent intent = new Intent();
                                            intent.setAction("com.mivorio.dev622020.app663222.AudioCache.broadcast.ERROR");
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.putExtra("com.mivorio.dev622020.app663222.extra.ERROR_MESSAGE", errorMessage);
                                            intent.putExtra("com.mivorio.dev622020.app663222.extra.FILE", fromUri);
                                            sendBroadcast(intent);
                                        }
                                    }
                                }).execute(path);
                            } else {
                                // A file already missing from disk is simply marked not
                                // downloaded, and no DELETED broadcast is sent.
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            }
                        }
                    }
                }
            }
        }
        return isSuccess;
    }

    /**
     * Shared by save and load cancellations; FILENAME tells listeners which file was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev622020.app663222.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev622020.app663222.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a ServiceBinder around this instance, so bound clients call its
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces a null map or the AudioCacheMap.EMPTY instance with a fresh map before the
        // listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }
        // Each status change in the map is broadcast as STATUS_CHANGE first and is then passed to
        // the outside listener, if one is set.
        cacheMap.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                broadcastStatus(fromUri, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(fromUri, status);
                }
            }
        });
        // Each receiver is registered only if it is not already present, and onDestroy unregisters
        // and nulls it, so registration and removal stay paired across the service's life.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app663222.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev622020.app663222.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev622020.app663222.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev622020.app663222.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(this, downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app663222.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev622020.app663222.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev622020.app663222.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(this, saverReceiver, filter);
                // Registering the saver receiver resets the save state, so a new instance starts
                // with no save in flight.
                isSaving = false;
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app663222.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev622020.app663222.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev622020.app663222.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(this, loaderReceiver, filter);
                isLoading = false;
                loadFileName = "";
            }
        }
    }

    /**
     * From API 33, receivers are registered with RECEIVER_NOT_EXPORTED so that only broadcasts
     * from within the app reach them; older versions use the overload without flags.
     */
    static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no download, save or load result is handled after
        // this point.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadFileName = "";
        }
        // The save state is cleared above before this call, so the repeat-name check cannot block
        // this final save to the last loaded file. An empty cacheFileName turns the call into a
        // no-op.
        saveCache(cacheFileName);
        if (cacheMap != null) {
            // The listener is detached and the map dropped only after saveCache has handed the map
            // over; after this, every delegate returns its fallback value.
            cacheMap.setStatusListener(null);
        }
        cacheMap = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up, and onCreate has already done the setup, so it needs
        // no handling here.
        if (!action.equals("com.mivorio.dev622020.app663222.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev622020.app663222.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    // A missing or empty name falls back to the default cache file, so SAVE_CACHE
                    // and LOAD_CACHE use the same file unless told otherwise.
                    fileName = "com.mivorio.dev622020.app663222_cache.dat";
                }
                saveCache(fileName);
            } else if (action.equals("com.mivorio.dev622020.app663222.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    fileName = "com.mivorio.dev622020.app663222_cache.dat";
                }
                loadCache(fileName);
            } else if (action.equals("com.mivorio.dev622020.app663222.AudioCache.action.SET_ITEM")) {
                // SET_ITEM needs no handling here
            } else if (action.equals("com.mivorio.dev622020.app663222.AudioCache.action.DOWNLOAD")) {
                // Missing boolean extras default to false, so a bare DOWNLOAD neither overwrites
                // nor autoplays.
                download(intent.getStringExtra("com.mivorio.dev622020.app663222.extra.FROM_URI"),
                        intent.getBooleanExtra("com.mivorio.dev622020.app663222.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.mivorio.dev622020.app663222.extra.AUTOPLAY", false));
            } else if (action.equals("com.mivorio.dev622020.app663222.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.mivorio.dev622020.app663222.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Handles the downloader's broadcasts only for URIs already in the map, so downloads started
     * for other URIs are ignored. Each outcome updates the item's status. DOWNLOADING, DOWNLOADED
     * and ERROR are also re-announced under this service's own action names.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app663222.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCached = cacheMap.hasItem(fromUri);
                    if (isCached) {
                        String toPath = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev622020.app663222.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev622020.app663222.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.mivorio.dev622020.app663222.extra.TO_PATH", toPath);
                        sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.mivorio.dev622020.app663222.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCached = cacheMap.hasItem(fromUri);
                    if (isCached) {
                        String toPath = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.TO_PATH");
                        // The item is marked downloaded before its status changes, so anything
                        // notified of the DOWNLOADED status already sees the flag set.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay flag set in download makes the round trip through the
                        // downloader and is passed on here.
                        boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev622020.app663222.extra.AUTOPLAY", false);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev622020.app663222.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev622020.app663222.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.mivorio.dev622020.app663222.extra.TO_PATH", toPath);
                        broadcast.putExtra("com.mivorio.dev622020.app663222.extra.AUTOPLAY", doAutoplay);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.mivorio.dev622020.app663222.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCached = cacheMap.hasItem(fromUri);
                    if (isCached) {
                        // Cancelling only changes the status; the item keeps its path and is not
                        // marked downloaded.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev622020.app663222.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCached = cacheMap.hasItem(fromUri);
                    if (isCached) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.ERROR_MESSAGE");
                        // Without a message, the generic error is sent instead, and that broadcast
                        // carries no URI.
                        if (errorMessage == null || errorMessage.length() == 0) {
                            broadcastError();
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev622020.app663222.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev622020.app663222.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.mivorio.dev622020.app663222.extra.FILE", fromUri);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts results only for the name in saveFileName. Each outcome, whether success, cancel or
     * error, clears the save state and then starts any load that was waiting on it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app663222.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev622020.app663222.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev622020.app663222.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    isSaving = false;
                    saveFileName = "";
                    // pendingLoadName is reset after loadCache even if loadCache turned the name
                    // down, so a held-back load is tried only once.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev622020.app663222.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastCancelled(fileName);
                    isSaving = false;
                    saveFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev622020.app663222.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastError();
                    isSaving = false;
                    saveFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Accepts results only for the name in loadFileName. On LOADED, the map from the intent
     * replaces the current one, and its file name becomes the one saved back in onDestroy.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app663222.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.FILENAME");
                if (fileName != null && fileName.equals(loadFileName)) {
                    cacheFileName = fileName;
                    // The map taken from the intent is a different object from the one set up in
                    // onCreate, so the status listener must be attached to it again below, or
                    // status broadcasts for the new map would stop.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev622020.app663222.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingLoadName)) {
                        pendingLoadName = "";
                    }
                    cacheMap.setStatusListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                            broadcastStatus(fromUri, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev622020.app663222.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev622020.app663222.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    isLoading = false;
                    loadFileName = "";
                }
            } else if ("com.mivorio.dev622020.app663222.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.FILENAME");
                // A cancelled or failed load leaves the current map and cacheFileName unchanged.
                if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastCancelled(fileName);
                    isLoading = false;
                    loadFileName = "";
                }
            } else if ("com.mivorio.dev622020.app663222.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.FILENAME");
                if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastError();
                    isLoading = false;
                    loadFileName = "";
                }
            }
        }
    }
}
