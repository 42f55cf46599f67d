package com.mivorio.dev622020.app663222;

import android.widget.AdapterView;

/**
 * Base activity for screens that show a list and react to item clicks.
 */
public abstract class ActionBarListActivity extends MivorioActivity
        implements AdapterView.OnItemClickListener {
}
