/*
 * Helpers for groups of files chosen by a FilenameFilter in one directory, plus a check on shared
 * storage. readFiles and deleteFiles take the same directory and filter, so a caller can read a
 * set of files and then remove that same set, as long as no matching file appears between the two
 * calls. Neither method recurses into subdirectories.
 */
package com.evnerex.wawaji_android.utils;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FileUtils {

    /**
     * "crash-2018-01-02.log" gives "crash-2018-01-02"; a name without a dot is returned as is.
     */
    public static String getFileNameWithoutExtension(String filename) {
        // lastIndexOf keeps everything before the final dot only, so "a.tar.gz" gives "a.tar".
        int dot = filename.lastIndexOf('.');
        return dot == -1 ? filename : filename.substring(0, dot);
    }

    /**
     * Joins the text of every file in dir that the filter accepts, in name order. A missing dir
     * gives an empty string.
     */
    public static String readFiles(String dir, FilenameFilter filter) throws IOException {
        StringBuilder content = new StringBuilder();
        // listFiles returns null, not an empty array, when dir does not exist or is not a
        // directory; that is the case the null check turns into an empty result.
        File[] files = new File(dir).listFiles(filter);
        if (files != null) {
            // File compares by its path text, so the order is lexicographic. For example,
            // "crash-10" sorts before "crash-9".
            Arrays.sort(files);
            for (File file : files) {
                // An IOException on any file ends the whole call, and the text gathered so far is
                // lost. The finally block still closes that file's stream.
                InputStream in = new FileInputStream(file);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    // Bytes are decoded with the platform's default charset, and the files' texts
                    // are joined with nothing between them.
                    content.append(out.toString());
                } finally {
                    in.close();
                }
            }
        }
        return content.toString();
    }

    /**
     * Deletes every file in dir that the filter accepts.
     */
    public static void deleteFiles(String dir, FilenameFilter filter) {
        File[] files = new File(dir).listFiles(filter);
        if (files != null) {
            for (File file : files) {
                // File.delete removes a directory only when it is empty, so an accepted
                // subdirectory that still has content is left in place.
                file.delete();
            }
        }
    }

    /**
     * True when the shared (external) storage is mounted and writable.
     */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts: MEDIA_MOUNTED_READ_ONLY and every other state give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
