/*
 * Orders dotted version strings numerically. isNewer calls compare with its arguments swapped, and
 * part pads the shorter version with zeros and strips non-numeric suffixes.
 */
package com.minoza.axdroid.library.util;

public class VersionUtils {

    /**
     * Compares dotted versions part by part as numbers ("2.10" is above "2.9"). A null or empty
     * version is below any other; a missing part counts as 0, so "2.1" equals "2.1.0".
     */
    public static int compare(String first, String second) {
        if (first == null || first.isEmpty()) {
            return second == null || second.isEmpty() ? 0 : -1;
        }
        if (second == null || second.isEmpty()) {
            return 1;
        }
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            // Each part is compared as an int. For "2.10" against "2.9", index 1 compares 10 with
            // 9 and returns a positive result, where a text comparison would not.
            int difference = Integer.compare(part(firstParts, i), part(secondParts, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    /**
     * True when the available version is newer than the installed one.
     */
    public static boolean isNewer(String installedVersion, String availableVersion) {
        return compare(availableVersion, installedVersion) > 0;
    }

    private static int part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // Keeps only the leading digits of a part: "3rc1" gives 3, and "beta" gives an empty
        // string, which counts as 0.
        String digits = parts[index].replaceAll("[^0-9].*$", "");
        // A digit run beyond the int range makes parseInt throw NumberFormatException.
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
