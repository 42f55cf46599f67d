/*
 * Pairs an interstitial ad with a caller's pending action, which runs before the ad, right after
 * showing, or on close or failure, depending on the subclass's getAdState mode. Subclasses supply
 * showing and must route ad callbacks to onAdClosed or onAdFailed so deferred actions run and
 * InterstitialFlow.complete is reached. A static receiver, created at most once until
 * unregistered, records the current audio item from a Paused broadcast.
 */
package com.mivorio.dev622020.app663222;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

  boolean enabled = true;
  /**
   * Cleared after its first run, so repeated runPendingAction calls within one showAd flow do
   * nothing.
   */
  private Runnable pendingAction;

  static Context context;
  static boolean playing = false;
  /**
   * Static, shared by every helper instance and the receiver; currentItem is filled only while
   * awaitingCurrentItem is true.
   */
  static AudioItem currentItem;
  static boolean awaitingCurrentItem = false;

  protected abstract int getAdState();

  protected abstract boolean canShow(Activity activity);

  public final boolean showAd(Activity activity, Runnable pending) {
    pendingAction = pending;

    if (getAdState() == PendingActionMode.BEFORE_AD) {
      // In this mode the pending action runs before the ad is shown
      runPendingAction();
      InterstitialFlow.complete();
    }

    boolean shown = doShow(activity);
    // When doShow fails the action runs at once, so the caller continues without an ad. AFTER_SHOW
    // runs it here too.
    if (!shown || getAdState() == PendingActionMode.AFTER_SHOW) {
      // Either no ad was shown or this mode runs the pending action right after showing
      runPendingAction();
      InterstitialFlow.complete();
    } // otherwise the pending action will be run once the ad completes

    return shown;
  }

  protected abstract boolean isLoaded();

  protected abstract boolean doShow(Activity activity);

  protected void onPrepare(Activity activity) {
  }

  protected final void onAdClosed() {
    // Both close modes run the action here, but completion is signalled in every mode.
    if (getAdState() == PendingActionMode.ON_AD_CLOSED || getAdState() == PendingActionMode.ON_AD_CLOSED_OR_FAILED) {
      runPendingAction();
    }
    InterstitialFlow.complete();
  }

  protected final void onAdFailed() {
    if (getAdState() == PendingActionMode.ON_AD_CLOSED_OR_FAILED) {
      runPendingAction();
    }
    InterstitialFlow.complete();
  }

  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }

  private static AudioServiceReceiver receiver = null;

  public static class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        String action = intent.getAction();

        if ("com.mivorio.dev622020.app663222.broadcast.STATE_CHANGED".equals(action)) {
          final String state = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.STATE");
          switch (AudioService.State.valueOf(state)) {
            case Paused:
              // Only the first Paused broadcast after the flag is set is captured, because the
              // flag is then cleared.
              if (awaitingCurrentItem) {
                currentItem = intent.getParcelableExtra("com.mivorio.dev622020.app663222.extra.CURRENT_ITEM");
                awaitingCurrentItem = false;
              }
              break;
            default:
              break;
          }
        }

      }
    }
  }

  static void registerReceiver(Context context) {
    // The null check stops repeated calls from registering a second receiver.
    if (receiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app663222.broadcast.STATE_CHANGED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      receiver = new AudioServiceReceiver();

      AudioCacheService.registerAppReceiver(context, receiver, filter);
    }
  }

  static void unregisterReceiver(Context context) {
    if (receiver != null) {
      try {
        context.unregisterReceiver(receiver);
      } catch (IllegalArgumentException ex) {
        // The receiver was not registered with this context; the error is ignored
        ex.printStackTrace();
      }
      // Cleared even if unregistering threw, so the next registerReceiver builds a fresh receiver.
      receiver = null;
    }
  }

}
