package com.mivorio.dev622020.app663222;

/**
 * Holds the listener through which a resolved audio URL and status messages are reported.
 */
public final class AudioUrlResolver {

    public interface Listener {
        void onResolved(ResolvedAudio result);

        /**
         * Status messages come with a code and are reported separately from onResolved results.
         */
        void onStatus(String message, int code);
    }
}
