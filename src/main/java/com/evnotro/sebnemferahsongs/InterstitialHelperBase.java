/*
 * Base class for interstitial ad helpers. Subclasses report a state from getState and do the
 * loading and showing. show stores a deferred action and runs it before the ad, after a failed or
 * finished show, or later from the dismiss or finish callbacks, depending on that state, and
 * refreshes AdManager each time. A single static broadcast receiver listens for playback state
 * changes and stores the current audio item on a Paused event while awaitingItem is set.
 */
package com.evnotro.sebnemferahsongs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * These static fields are shared by every helper instance.
     */
    static boolean active;
    static AudioItem currentItem;
    static Context appContext;
    static boolean awaitingItem;
    private static AudioServiceReceiver audioReceiver;
    private Runnable pendingAction;
    boolean enabled = true;

    static void registerReceiver(Context context) {
        // The null check keeps at most one receiver registered at a time.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnotro.sebnemferahsongs.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            AudioCacheService.registerAppReceiver(context, audioReceiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver (audioReceiver);
            } catch (IllegalArgumentException e) {
                // Just a sanity check in case it was not really registered for some reason.
                new StringBuilder ("IllegalArgumentException calling unRegisterReceiver: ").append (e.getMessage ());
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so a later registerReceiver creates and
            // registers a new one.
            audioReceiver = null;
        }
    }

    // Runs the pending action once and clears it.
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Clearing after run makes later calls in show or the callbacks do nothing until a new
            // action is stored.
            pendingAction = null;
        }
    }

    protected abstract boolean canLoad(Activity context);

    protected abstract int getState();

    /**
     * Worked case: in BEFORE_SHOW the action runs before tryShow, and the second check can only
     * call refresh again. In ON_DISMISS with a successful tryShow, the action waits for
     * onAdDismissed.
     */
    public final boolean show(Activity context, Runnable pendingAction) {
        // Replaces any earlier action that never ran.
        this.pendingAction = pendingAction;
        if (getState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.refresh();
        }
        boolean result = tryShow(context);
        if (!result || getState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdManager.refresh();
        }
        return result;
    }

    protected abstract boolean isLoaded();

    protected abstract void load();

    protected void onAdClosed() {
    }

    protected final void onAdDismissed() {
        // ON_FINISH also matches here, so whichever of onAdDismissed or onAdFinished fires first
        // runs the action.
        if (getState() == AdState.ON_DISMISS || getState() == AdState.ON_FINISH) {
            runPendingAction();
        }
        AdManager.refresh();
    }

    protected final void onAdFinished() {
        if (getState() == AdState.ON_FINISH) {
            runPendingAction();
        }
        AdManager.refresh();
    }

    protected abstract boolean tryShow(Activity activity);

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.evnotro.sebnemferahsongs.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.evnotro.sebnemferahsongs.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Only Paused is handled. One item is captured and awaitingItem is cleared, so
                // later pauses do not overwrite it.
                switch (state) {
                    case Paused:
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.evnotro.sebnemferahsongs.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }
}
