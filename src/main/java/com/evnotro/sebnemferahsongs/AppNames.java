package com.evnotro.sebnemferahsongs;

import android.content.Context;

public final class AppNames {

    private AppNames() {
    }

    // The dashboard title at index, or the app name when index is out of range.
    public static String getAppName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }
}
