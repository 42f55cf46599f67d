package com.mivorio.dev622020.app663222;

/**
 * The flow around an interstitial ad.
 */
public class InterstitialFlow {

    /** Ends the flow: InterstitialHelperBase stops waiting for the current item. */
    static void complete() {
        // The flag is static, so every caller sees the change.
        InterstitialHelperBase.awaitingCurrentItem = false;
    }
}
