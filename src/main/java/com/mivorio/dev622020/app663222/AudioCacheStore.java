package com.mivorio.dev622020.app663222;

/**
 * Per-URI cache entries: where a remote file is stored, whether it is downloaded, its status and
 * its saved position.
 */
public interface AudioCacheStore {

    /**
     * In AudioCacheMap it is called on the thread that changed the status, outside the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String fromUri);

    String getCachePath();

    void setStatusListener(StatusListener statusListener);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    void setFilePath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    /**
     * In AudioCacheMap the path is only returned, not recorded; callers follow with setFilePath to
     * reserve it.
     */
    String generatePath(String fromUri);
}
