package com.evnotro.sebnemferahsongs;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super (context, attrs);
        // The next line guarantees that we will enter onDraw even if we have no children.
        setWillNotDraw (false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        setWillNotDraw (false);
    }

    // Records the canvas's maximum bitmap size on the first draw, then stops drawing.
    @Override
    public void onDraw (Canvas canvas) {
        super.onDraw (canvas);
        // The version check guards getMaximumBitmapWidth, added in API 14; software canvases leave
        // TextureLimits unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth ();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight ();
        }
        // After the first draw onDraw is skipped, so limits are recorded only if that draw was
        // hardware accelerated.
        setWillNotDraw (true);
    }
}
