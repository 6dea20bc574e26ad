package com.evnotro.sebnemferahsongs;

import android.app.Activity;

/**
 * Interstitial over the ad stand-in: no ad ever loads, so show() runs the pending action at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean canLoad(Activity context) {
        return false;
    }

    @Override
    protected int getState() {
        return AdState.AFTER_SHOW;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected void load() {
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }
}
