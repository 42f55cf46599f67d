package com.mivorio.dev622020.app663222;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * This override adds no preferences, so the screen stays empty.
     */
    @Override
    public final void a() {
        // No preferences are added here
    }
}
