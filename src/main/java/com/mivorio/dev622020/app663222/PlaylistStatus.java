package com.mivorio.dev622020.app663222;

/**
 * What Audio188222_PlaylistManager last did with the playlist; stored in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Each operation that can fail has its own ERROR state, but only loading and expanding have a
     * CANCELLED one.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    SAVED,
    EXPANDED,
    /** Loaded from a file within the age limit. */
    FRESH,
    /** The file is older than the age limit. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
