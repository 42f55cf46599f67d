package com.mivorio.dev622020.app663222;

/**
 * Tag values of a track, as handed to TrackInfoListener.
 */
public class TrackInfo {
    /**
     * Plain public fields with no checks. Any of them may be left null.
     */
    public String artist;
    public String album;
    public String genre;
}
