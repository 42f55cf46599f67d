/*
 * Robolectric tests for three app parts. The first test checks how AspectRatioImageView sizes
 * itself from a 600x400 drawable, using its ratio flags and an optional anchor ancestor. The
 * second checks when InterstitialHelperBase.showAd runs its pending action for each mode. The
 * third checks which state broadcast the registered receiver takes the current item from. The
 * static fields awaitingCurrentItem and currentItem are shared across tests, so each test sets
 * them before acting and leaves them reset. The log builder is written by both the Ad subclass and
 * the action lambda, so one string records their relative order.
 */
package com.mivorio.dev622020.app663222;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppViewAdTest {
    /**
     * Serves as the context for every view built here and as the place the receiver is registered.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A 600x400 image in a view with the given ratio flags, anchor id and height scale, measured as given. */
    private AspectRatioImageView measured(String ratio, String anchor, String heightScale, ViewGroup parent,
            int widthSpec, int heightSpec) {
        // The ratio flag is always set, while anchorView and heightScale are only ever added
        // together, so a heightScale never appears without an anchor.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ratio, ratio);
        if (anchor != null) {
            attrs.addAttribute(R.attr.anchorView, anchor).addAttribute(R.attr.heightScale, heightScale);
        }
        // Every image gets 10 pixels of padding on each side. Sizing works on the spec minus 20 in
        // each dimension and adds the 20 back afterwards.
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        view.setImageDrawable(image);
        view.setPadding(10, 10, 10, 10);
        // The view must be attached before measuring so its ancestors, where any anchor is looked
        // for, already exist.
        if (parent != null) {
            parent.addView(view);
        }
        // The view is measured once here, so the returned size reflects exactly the specs passed
        // in.
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static void assertSize(int width, int height, AspectRatioImageView view) {
        // Comparing the sizes as one "WxH" string makes a failure show both dimensions together.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    /**
     * Traces each ratio mode through a concrete spec, then the anchor case with and without a
     * matching ancestor.
     */
    @Test
    public void aspectRatioImageSizesItselfFromItsDrawable() {
        // 280 wide inside the padding: 280 * 400 / 600 = 187 high, plus padding
        assertSize(300, 207, measured("width", null, null, null,
                makeMeasureSpec(300, EXACTLY), makeMeasureSpec(0, UNSPECIFIED)));
        // Only the height is fixed: 120 minus 20 leaves 100, and 100 * 600 / 400 = 150, plus
        // padding gives 170. The AT_MOST 1000 width does not cap it.
        assertSize(170, 120, measured("height", null, null, null,
                makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(120, EXACTLY)));
        // 380x280 inside the padding: the width limits, scale 380 / 600
        assertSize(400, 273, measured("width|height", null, null, null,
                makeMeasureSpec(400, AT_MOST), makeMeasureSpec(300, AT_MOST)));

        // The anchor two levels up: its fixed width 320, its measured height 400 at scale 0.5
        FrameLayout anchor = new FrameLayout(app);
        // This id matches the "@id/toolbar" passed as anchorView below.
        anchor.setId(R.id.toolbar);
        anchor.setLayoutParams(new ViewGroup.LayoutParams(320, ViewGroup.LayoutParams.MATCH_PARENT));
        // Measuring the anchor first gives it a measured height of 400. At scale 0.5 that is a 200
        // limit, which leaves 180 inside the padding.
        anchor.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(400, EXACTLY));
        FrameLayout inner = new FrameLayout(app);
        // The 1000 exact specs are far larger than the anchor, so the bounds come from the anchor.
        // The widths give 300 / 600 = 0.5 and the heights 180 / 400 = 0.45, so the smaller height
        // ratio wins: 600 * 0.45 = 270, plus 20 gives 290.
        anchor.addView(inner);
        // 300x180 inside the padding: the height limits, scale 180 / 400
        assertSize(290, 200, measured("width|height", "@id/toolbar", "0.5", inner,
                makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(1000, EXACTLY)));

        // No ancestor up to the window has the anchor id: the image fits the spec alone
        FrameLayout content = new FrameLayout(app);
        // Setting up a real activity gives content a full parent chain up to the window, none of
        // which carries the toolbar id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(content);
        // 980x980 inside the padding gives 980 / 600 for width against 980 / 400 for height, so
        // width limits. The height is 400 * 980 / 600 = 653, plus 20 gives 673.
        assertSize(1000, 673, measured("width|height", "@id/toolbar", "0.5", content,
                makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(1000, EXACTLY)));
    }

    /**
     * Shared by Ad.doShow and the pending action, and cleared at the start of each case.
     */
    private final StringBuilder log = new StringBuilder();

    /**
     * A test ad whose mode comes from its constructor. It can always show, reports itself loaded
     * and shown exactly when loads is true, and logs "show " on each show attempt.
     */
    private class Ad extends InterstitialHelperBase {
        final int mode;
        final boolean loads;

        Ad(int mode, boolean loads) {
            this.mode = mode;
            this.loads = loads;
        }

        @Override
        protected int getAdState() {
            return mode;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return true;
        }

        @Override
        protected boolean isLoaded() {
            return loads;
        }

        @Override
        protected boolean doShow(Activity activity) {
            log.append("show ");
            return loads;
        }
    }

    /**
     * For every mode, with the ad shown or not, the log must match the expected string, and the
     * action must run exactly once.
     */
    @Test
    public void showAdRunsThePendingActionOnceAtItsModesPoint() {
        // Per mode and ad shown or not: the log after showAd, then after the ad fails, then after it closes
        Object[][] cases = {
                {PendingActionMode.BEFORE_AD, true, "run show |||"},
                {PendingActionMode.BEFORE_AD, false, "run show |||"},
                {PendingActionMode.AFTER_SHOW, true, "show run |||"},
                {PendingActionMode.AFTER_SHOW, false, "show run |||"},
                {PendingActionMode.ON_AD_CLOSED, true, "show ||run |"},
                {PendingActionMode.ON_AD_CLOSED, false, "show run |||"},
                {PendingActionMode.ON_AD_CLOSED_OR_FAILED, true, "show |run ||"},
                {PendingActionMode.ON_AD_CLOSED_OR_FAILED, false, "show run |||"},
        };
        // Each row holds the mode, whether the ad loads, and the expected log, with '|' separating
        // the phases.
        for (Object[] c : cases) {
            log.setLength(0);
            Ad ad = new Ad((int) c[0], (boolean) c[1]);
            // Setting the flag first lets the check two lines below see whether showAd left it
            // set: it must stay true only while the action has not yet run.
            InterstitialHelperBase.awaitingCurrentItem = true;
            // A null activity is enough because Ad.canShow and Ad.doShow ignore it. The return
            // value must match whether the ad loads.
            assertEquals(c[1], ad.showAd(null, () -> log.append("run ")));
            assertEquals(!log.toString().contains("run"), InterstitialHelperBase.awaitingCurrentItem);
            log.append('|');
            ad.onAdFailed();
            log.append('|');
            ad.onAdClosed();
            log.append('|');
            // A second close must not run the action again, so "run" appears at most once in every
            // expected log.
            ad.onAdClosed();
            assertEquals("mode " + c[0] + " shown " + c[1], c[2], log.toString());
            // By the end, every mode has cleared the flag.
            assertEquals(false, InterstitialHelperBase.awaitingCurrentItem);
        }
    }

    /**
     * While not awaiting, a pause is ignored. While awaiting, Playing is ignored, the first Paused
     * item is kept and the flag cleared, and a later pause does not replace it.
     */
    @Test
    public void receiverTakesTheItemFromTheFirstPauseWhileAwaiting() {
        AudioItem first = new AudioItem("a.mp3", "A", "", AudioItem.Type.FILE);
        AudioItem second = new AudioItem("b.mp3", "B", "", AudioItem.Type.FILE);
        // Both statics are reset so state left by another test cannot affect the result.
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingCurrentItem = false;
        InterstitialHelperBase.registerReceiver(app);
        try {
            // The receiver must be registered as not exported.
            assertEquals(Context.RECEIVER_NOT_EXPORTED, shadowOf(app).getRegisteredReceivers().get(0).flags);
            broadcast(AudioService.State.Paused, first);
            assertNull(InterstitialHelperBase.currentItem);

            InterstitialHelperBase.awaitingCurrentItem = true;
            broadcast(AudioService.State.Playing, first);
            assertNull(InterstitialHelperBase.currentItem);
            broadcast(AudioService.State.Paused, first);
            // This second pause arrives after the flag is cleared, so the assertion below shows it
            // does not overwrite the first item.
            broadcast(AudioService.State.Paused, second);
            assertEquals(first, InterstitialHelperBase.currentItem);
            assertEquals(false, InterstitialHelperBase.awaitingCurrentItem);
        } finally {
            // Unregistering and clearing the item in finally keeps a failed assertion from leaking
            // state into other tests.
            InterstitialHelperBase.unregisterReceiver(app);
            InterstitialHelperBase.currentItem = null;
        }
    }

    /**
     * Sends the state by name together with the item, then idles the main looper so the receiver
     * has run before the caller asserts.
     */
    private void broadcast(AudioService.State state, AudioItem item) {
        app.sendBroadcast(new Intent("com.mivorio.dev622020.app663222.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev622020.app663222.extra.STATE", state.name())
                .putExtra("com.mivorio.dev622020.app663222.extra.CURRENT_ITEM", item));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
