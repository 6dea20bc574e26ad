package com.evnotro.sebnemferahsongs;

// Largest bitmap size the hardware canvas accepts, recorded by MaxTextureSizeLinearLayout (0 until then).
public final class TextureLimits {

    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
