/*
 * Robolectric tests of app-wide pieces: the application statics and shared holders, the about
 * screen, the store link intents, the Glide module and the preferences fragment. The store tests
 * steer the code by writing market_store entries into the package metadata and by registering
 * resolvers. They then read the started intents back from the shadow application in order.
 */
package com.mivorio.dev622020.app663222;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void applicationSetsItsStaticsBeforeTheSharedInstancesReadThem() {
        assertTrue(app instanceof MivorioApplication);
        assertSame(app, MivorioApplication.getAppContext());
        assertSame(app.getResources(), MivorioApplication.getAppResources());
        assertTrue(AppManager.Holder.INSTANCE.appContext instanceof MivorioApplication);
        assertTrue(AppManager.Holder.INSTANCE.resources != null);
        assertTrue(AppRegistry.Holder.INSTANCE.appContext instanceof MivorioApplication);
        assertTrue(AppRegistry.Holder.INSTANCE.resources != null);
    }

    @Test
    public void aboutScreenShowsTheAppLinesAndHomeClosesIt() {
        MivorioAboutActivity about = Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();
        ActionBar bar = about.getActionBar();
        assertEquals("About Mivorio Audio", bar.getTitle().toString());
        assertEquals("About Mivorio Audio", about.toolbar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Version 5.0.8", text(about, R.id.app_version));
        assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
        assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());
        assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_separator).getVisibility());
        for (int id : new int[] {R.id.mivorio_logo, R.id.mivorio_banner, R.id.analytics_notice,
                R.id.about_mivorio, R.id.custom_text}) {
            assertEquals(View.GONE, about.findViewById(id).getVisibility());
        }
        // A wrapper reporting an unknown package name drives getAppVersion into its
        // NameNotFoundException branch, which returns an empty string.
        assertEquals("", VersionUtils.getAppVersion(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "no.such.app";
            }
        }));

        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void googleStoreLinksOpenTheMarketElseTheWebAddress() {
        // With no market_store entry the market scheme is used, and because the application
        // context is not an activity, the intent must carry FLAG_ACTIVITY_NEW_TASK.
        new Market131514().runIntent(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.mivorio.dev622020.app663222", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        new Market131518().runIntent(app);
        assertEquals("market://developer?id=Mivorio", opened());

        // From here on, startActivity throws when nothing resolves, so the market scheme fails and
        // the code is expected to fall back to the web address registered just before.
        shadowOf(app).checkActivities(true);
        webBrowserFor("http://play.google.com/store/apps/developer?id=Mivorio");
        new Market131518().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", opened());
        webBrowserFor("http://play.google.com/store/search?q=audio");
        // withSublink makes the link string read search?q=audio, which is expected to be appended
        // to the web store base.
        new Market131514().runIntent(withSublink("search?q=audio"));
        assertEquals("http://play.google.com/store/search?q=audio", opened());
    }

    @Test
    public void amazonStoreLinksOpenTheAsinOrToastWithoutOne() {
        // metaData is the live bundle, so this entry holds for the rest of the test; with no asin
        // in the default sublink, nothing starts and a toast shows unable_to_open_market_link.
        metaData().putString("market_store", "amazon");
        new Market131514().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // The asin value B00ABC is picked out of the sublink's query and used in the store's app
        // scheme; the web form is expected once checkActivities makes that scheme fail.
        new Market131518().runIntent(withSublink("details?id=x&asin=B00ABC"));
        assertEquals("amzn://apps/B00ABC", opened());
        shadowOf(app).checkActivities(true);
        webBrowserFor("http://www.amazon.com/gp/mas/dl/B00ABC");
        new Market131514().runIntent(withSublink("details?id=x&asin=B00ABC"));
        assertEquals("http://www.amazon.com/gp/mas/dl/B00ABC", opened());
    }

    @Test
    public void otherStoreLinksOpenThePrefixedSublinkOnlyWithAPrefix() {
        // Without other_store_uri_prefix nothing starts; once it is set, the link is that prefix
        // followed by the developer sublink.
        metaData().putString("market_store", "other");
        new Market131514().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        metaData().putString("other_store_uri_prefix", "otherstore://apps/");
        new Market131518().runIntent(app);
        assertEquals("otherstore://apps/developer?id=Mivorio", opened());
    }

    private Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    /**
     * Pops the next started activity; it throws NullPointerException when none was started.
     */
    private String opened() {
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    /**
     * Registers a browser for exactly this VIEW intent, so only that address resolves while
     * checkActivities is on.
     */
    private void webBrowserFor(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    /** The app, with the store link resources reading the given sublink. */
    private Context withSublink(String sublink) {
        // There are three layers: the returned context hands out appContext from
        // getApplicationContext, and its Resources answer every getString(int) with the sublink.
        // The code under test sees the sublink only if it reads the string through the application
        // context.
        Resources res = app.getResources();
        Resources sublinks = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return sublink;
            }
        };
        Context appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return sublinks;
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }
        };
    }

    @Test
    public void glideConfigurationPrefersArgb8888AndPreferencesScreenIsEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous builder record the format it is given.
        DecodeFormat[] format = new DecodeFormat[1];
        // ManifestParser reads the GlideModule entries declared in the manifest metadata; exactly
        // one is expected.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        modules.get(0).applyOptions(context, new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        });
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        // commitNow attaches the fragment at once, so its preference screen exists for the count
        // below.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals(0, fragment.getPreferenceScreen().getPreferenceCount());
    }
}
