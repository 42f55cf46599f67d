package com.mivorio.dev622020.app663222;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass lays out its content in the setContentView() hook, the
 * R.id.toolbar view then becomes the support action bar, and once the subclass has finished
 * onCreate the theme's primary colour is handed to onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set here, before R.id.toolbar is looked up below.
        setContentView();

        if (isToolbarEnabled()) {
            // When isToolbarEnabled() is true, the layout must contain an R.id.toolbar view;
            // otherwise no action bar exists for the next lines.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The up arrow is shown for detail screens and for screens with a parent to go back to.
            boolean showUp = isDetailActivity() || isParentReachable();
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(showUp);
            actionBar.setHomeButtonEnabled(showUp);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so views it inflates at its end (the music controls) get
        // the colour too. -1: no title text colour, the subclass takes it from its theme.
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * Screens whose layout has no toolbar return false to skip the action bar setup.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** Called with the toolbar colour; -1 for either value means none was given. */
    protected void onToolbarSwatchReady(int swatchRGB, int swatchTitleTextColor) {
    }

    protected void setToolbarTitle(int resId) {
        // Sets both the activity title and, when there is one, the action bar's title.
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(resId));
        }
    }

    /**
     * Called by a subclass after it has inflated its own items. addBaseItems asks the base to add
     * items of its own; the base has none, so nothing is added either way (the only caller passes
     * false).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply finishes this screen, going back to whatever is below it in the task rather
        // than to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ReachabilityChecker {
        /**
         * True when the screen has a parent to go up to, i.e. it is not the root of its task. The
         * tag names the look the caller uses ("material"); it does not change the answer.
         */
        boolean isReachable(Activity activity, String tag) {
            // isTaskRoot() is false when another activity of the task lies below this one.
            return !activity.isTaskRoot();
        }
    }
}
