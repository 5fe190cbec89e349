/*
 * Turns durations into zero-padded clock strings using English-locale number formatting, and wraps
 * TimeUnit conversions from milliseconds to whole hours and minutes.
 */
package com.minoza.axdroid.library.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {
    /**
     * Splits millis into whole hours, the minutes left after hours and the seconds left after
     * minutes. The hour field appears only when nonzero, so 3,725,000 ms gives "01:02:05" and
     * 125,000 ms gives "02:05".
     */
    public static String formatWithHours(long millis) {
        StringBuilder builder = new StringBuilder();
        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        if (hours > 0) {
            builder.append(String.format(Locale.ENGLISH, "%02d", hours)).append(":");
        }

        builder
                .append(String.format(Locale.ENGLISH, "%02d", minutes)).append(":")
                .append(String.format(Locale.ENGLISH, "%02d", seconds));
        return builder.toString();
    }

    /**
     * Minutes are neither capped at 59 nor carried into hours, so 3,725,000 ms gives "62:05".
     */
    public static String formatMinutesSeconds(long millis) {
        StringBuilder builder = new StringBuilder();
        int minutes = (int) Math.floor(millis / 1000 / 60);
        int seconds = (int) ((millis / 1000) - (minutes * 60));

        builder
                .append(String.format(Locale.ENGLISH, "%02d", minutes)).append(":")
                .append(String.format(Locale.ENGLISH, "%02d", seconds));
        return builder.toString();
    }

    /**
     * Minutes are clamped to 99 while seconds stay the true remainder, so 6005 s is 100 minutes
     * and is shown as "99:05". Minutes are not zero-padded, so 65 s gives "1:05".
     */
    public static String formatCappedMinutes(long seconds) {
        int minutes = (int) (seconds / 60);
        if (minutes > 99) {
            minutes = 99;
        }
        int remainingSeconds = (int) seconds % 60;
        return String.format(Locale.ENGLISH, "%d:%02d", minutes, remainingSeconds);
    }

    public static String formatCappedMinutesFromMillis(long millis) {
        return formatCappedMinutes(toMinutes(millis));
    }

    public static long toHours(long millis) {
        return TimeUnit.MILLISECONDS.toHours(millis);
    }

    public static long toMinutes(long millis) {
        return TimeUnit.MILLISECONDS.toMinutes(millis);
    }
}
