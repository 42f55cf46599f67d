// Stand-in for the support library's PreferenceFragmentCompat: a framework PreferenceFragment
// that starts with an empty preference screen and lets the subclass fill it in
// onCreatePreferences.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
        onCreatePreferences(savedInstanceState, null);
    }

    /** Adds the preferences to the screen; rootKey is null: the whole screen is shown. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
