/*
 * Keeps one static, mutable prefix string that every class in the process shares.
 */
package com.minoza.axdroid.library;

public class Library {

    /**
     * Prefix that the app gives the library for the names it writes.
     */
    public static String prefix = "";
}
