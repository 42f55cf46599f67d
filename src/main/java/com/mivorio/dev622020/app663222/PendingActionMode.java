package com.mivorio.dev622020.app663222;

/**
 * When an interstitial's pending action runs (the values InterstitialHelperBase.getAdState()
 * returns).
 */
public class PendingActionMode {
    /** Before the ad is shown. */
    public static final int BEFORE_AD = 0;
    /** Right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** When the ad is closed. */
    public static final int ON_AD_CLOSED = 2;
    /** When the ad is closed or fails. */
    public static final int ON_AD_CLOSED_OR_FAILED = 3;
}
