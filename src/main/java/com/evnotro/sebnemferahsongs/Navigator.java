package com.evnotro.sebnemferahsongs;

import android.app.Activity;
import android.content.Intent;

public final class Navigator {

    private Navigator() {
    }

    // Starts the activity of this package with the given simple class name, once the interstitial is done.
    public static void openActivity(final Activity activity, String className) {
        final Intent intent = new Intent();
        intent.setClassName(activity, activity.getPackageName() + "." + className);
        new InterstitialHelper().show(activity, new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }
}
