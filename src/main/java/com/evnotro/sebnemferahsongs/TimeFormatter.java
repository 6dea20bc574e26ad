package com.evnotro.sebnemferahsongs;

import java.util.Locale;

public class TimeFormatter {

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values give "0:00".
     */
    public static String formatTime(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
