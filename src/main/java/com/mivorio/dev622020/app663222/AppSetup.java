package com.mivorio.dev622020.app663222;

/**
 * Start-up step run by MivorioApplication.onCreate.
 */
public class AppSetup {

    /**
     * Nothing in the app needs setting up beyond the static context and resources that
     * MivorioApplication sets before calling this, so there is no further work.
     */
    static void init() {
    }
}
