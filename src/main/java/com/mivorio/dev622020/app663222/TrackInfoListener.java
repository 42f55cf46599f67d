package com.mivorio.dev622020.app663222;

/**
 * Receives fetched track info; a null info means none was found.
 */
public interface TrackInfoListener {
    /**
     * Check info for null before reading its fields.
     */
    void onTrackInfo(TrackInfo info);
}
