package com.mivorio.dev681525.app832862;

import java.util.Locale;

/**
 * Formats track times for the screens.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @return The time as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
