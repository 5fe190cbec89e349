/*
 * Empties a directory depth first and then makes sure the directory exists.
 */
package com.minoza.axdroid.library.util;

import java.io.File;

public class FileUtils {

    /**
     * Empties the directory, creating it when it does not exist yet.
     */
    public static void clearDirectory(File directory) {
        File[] files = directory.listFiles();
        // listFiles returns null for a missing path or a plain file, so then only mkdirs runs.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    clearDirectory(file);
                }
                file.delete();
            }
        }
        directory.mkdirs();
    }
}
