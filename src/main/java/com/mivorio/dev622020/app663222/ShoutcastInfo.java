package com.mivorio.dev622020.app663222;

import java.util.Locale;

/**
 * The status of a SHOUTcast server, as its /7.html page gives it.
 */
public class ShoutcastInfo {

    /**
     * Its fields keep their defaults: all numbers zero and an empty song title.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one shared "no info" value; callers compare against it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a /7.html page, whose body holds
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
     * (the song title may itself hold commas).
     *
     * @throws IllegalArgumentException if the page does not hold these values
     */
    public static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase(Locale.ROOT);
        int bodyTag = lower.indexOf("<body");
        // Finds the '>' that closes the body tag, so attributes such as <body class=x> are
        // skipped.
        int start = bodyTag < 0 ? -1 : lower.indexOf('>', bodyTag);
        if (start < 0) {
            throw new IllegalArgumentException("No body in SHOUTcast status page");
        }
        // Without a closing body tag, the rest of the page is taken.
        int end = lower.indexOf("</body", start);
        // The limit of 7 keeps commas inside the title: "5,1,9,32,4,128,A, B" gives the title "A,
        // B".
        String[] values = page.substring(start + 1, end < 0 ? page.length() : end).split(",", 7);
        if (values.length < 7) {
            throw new IllegalArgumentException("Short SHOUTcast status page");
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // Throws NumberFormatException, an IllegalArgumentException, on a malformed number.
        info.currentListeners = Integer.parseInt(values[0].trim());
        info.status = Integer.parseInt(values[1].trim());
        info.peakListeners = Integer.parseInt(values[2].trim());
        info.maxListeners = Integer.parseInt(values[3].trim());
        info.uniqueListeners = Integer.parseInt(values[4].trim());
        info.bitrate = Integer.parseInt(values[5].trim());
        info.songTitle = values[6].trim();
        return info;
    }
}
