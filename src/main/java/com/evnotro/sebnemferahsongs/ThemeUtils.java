package com.evnotro.sebnemferahsongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {

    // Resources of the last resolveActivityTheme call, used by getAttributeResourceId.
    private static Resources resources;

    private ThemeUtils() {
    }

    /**
     * Theme of the named activity (simple class name) as the manifest gives it, falling back to the
     * application theme; 0 when the activity is not declared.
     */
    public static int resolveActivityTheme(Context context, String className) {
        resources = context.getResources();
        try {
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + className);
            return context.getPackageManager().getActivityInfo(component, 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // Resource id held by attr in the given theme, 0 when none.
    public static int getAttributeResourceId(int theme, int attr) {
        if (theme == 0) {
            return 0;
        }
        Resources.Theme t = resources.newTheme();
        t.applyStyle(theme, true);
        TypedArray a = t.obtainStyledAttributes(new int[] {attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    public static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    // Resource id held by attr in the context's theme, 0 when none.
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    // The color the given style (e.g. the toolbar theme) draws on: its colorPrimary over the
    // context's theme.
    public static int resolveThemeStyle(Context context, int style) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(style, true);
        TypedArray a = theme.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    // A color readable on the given one, as the controls are tinted with it: white on dark colors,
    // black on light ones.
    public static int getStyleColor(int color) {
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return luminance < 128 ? Color.WHITE : Color.BLACK;
    }

    // Even mix of two colors, channel by channel.
    public static int blendColors(int color1, int color2) {
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }
}
