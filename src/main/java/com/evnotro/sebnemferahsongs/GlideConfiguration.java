package com.evnotro.sebnemferahsongs;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * ARGB_8888 costs 4 bytes per pixel, so a 1000x1000 image takes about 4 MB.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // We want better quality at the expense of higher RAM usage.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
