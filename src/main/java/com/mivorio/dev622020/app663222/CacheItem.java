package com.mivorio.dev622020.app663222;

/**
 * One entry of the audio cache map.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** Path of the cached file, "" when none was assigned. */
    public String filePath = "";
    /** Saved position in the track. */
    public int progress;
    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;

    /**
     * A new item on every call: status NONE, progress 0 and nothing downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
