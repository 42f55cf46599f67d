/*
 * A preference screen that shows nothing, because onCreatePreferences neither loads a preference
 * resource nor adds any preference.
 */
package com.mivorio.dev622020.app663222;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // No preferences are added here
    }
}
