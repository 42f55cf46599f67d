package com.mivorio.dev622020.app663222;

/**
 * The result handed to AudioUrlResolver.Listener.onResolved; no caller reads anything from it.
 */
public final class ResolvedAudio {
}
