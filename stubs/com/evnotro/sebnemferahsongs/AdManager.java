// Stand-in for the ad network, which is not rebuilt: banners never fill and there is nothing to reload.
package com.evnotro.sebnemferahsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    // No fill: the banner's place is hidden.
    public static void showBanner(Activity activity, LinearLayout layout) {
        layout.setVisibility(View.GONE);
    }

    public static void resume() {
    }

    public static void refresh() {
    }
}
