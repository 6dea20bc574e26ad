package com.evnotro.sebnemferahsongs;

// When an interstitial's pending action runs (see InterstitialHelperBase).
public final class AdState {

    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_DISMISS = 2;
    public static final int ON_FINISH = 3;

    private AdState() {
    }
}
