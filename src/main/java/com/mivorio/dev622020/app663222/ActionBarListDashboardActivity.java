package com.mivorio.dev622020.app663222;

import android.widget.AdapterView;

/**
 * Dashboard activity that shows a list and reacts to item clicks.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener {
}
