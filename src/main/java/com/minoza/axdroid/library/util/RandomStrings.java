/*
 * Builds random strings of digits or lowercase letters and digits from one shared Random, and
 * splits text on a comma or any other separator, returning null for null or empty input.
 */
package com.minoza.axdroid.library.util;

import java.util.Random;

public class RandomStrings {

    private static final Random random = new Random();

    /**
     * Three random digits, possibly with leading zeros, such as "042".
     */
    public static String randomCode() {
        return randomDigits(3);
    }

    public static String randomDigits(int length) {
        return randomFrom(length, "0123456789");
    }

    /**
     * Each character is picked independently and uniformly from chars; a length of 0 or less gives
     * an empty string.
     */
    private static String randomFrom(int length, String chars) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static String[] splitByComma(String text) {
        return splitByComma(text, false);
    }

    /**
     * Returns null for null or empty text and a one-element array when the separator is absent.
     * Otherwise String.split treats the separator as a regular expression and drops trailing empty
     * strings, so "a, b," with trim gives ["a", "b"].
     */
    public static String[] splitBy(String text, String separator, boolean trim) {
        String[] split = null;
        if (text != null && text.length() > 0) {
            if (text.contains(separator)) {
                split = text.split(separator);
                if (trim) {
                    for (int i = 0; i < split.length; i++) {
                        split[i] = split[i].trim();
                    }
                }
            } else {
                split = new String[]{text};
            }
        }
        return split;
    }

    public static String[] splitByComma(String text, boolean trim) {
        return splitBy(text, ",", trim);
    }

    public static String randomAlphanumeric(int length) {
        return randomFrom(length, "abcdefghijklmnopqrstuvwxyz0123456789");
    }
}
