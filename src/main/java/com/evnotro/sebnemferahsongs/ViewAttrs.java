package com.evnotro.sebnemferahsongs;

// Custom view attributes, in the index order the views read them.
final class ViewAttrs {

    static final class Styleable {
        // 0 match flags, 1 height ratio, 2 reference view id, 3 width ratio
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
