package com.mivorio.dev396765.app392115;

/**
 * Formats a playback position.
 */
final class TimeFormatter {

    private TimeFormatter() {}

    // m:ss, or h:mm:ss past an hour
    static String format(int positionMs) {
        int seconds = Math.max(positionMs, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
