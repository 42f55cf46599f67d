// Stand-in for the ad service's manager: shows no ads.
package com.mivorio.dev622020.app663222;

import android.view.View;
import android.widget.LinearLayout;

public class AdManager {

    /** Leaves the ad layout empty and hidden. */
    public static void setupContentAd(MivorioActivity activity, LinearLayout layout) {
        layout.removeAllViews();
        layout.setVisibility(View.GONE);
    }

    /** No ads to refresh. */
    public static void refresh() {
    }
}
