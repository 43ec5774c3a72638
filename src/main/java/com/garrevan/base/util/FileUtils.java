/*
 * Lookups by a folder and a name all go through getFile, so every relative path hangs off
 * AppSettings.cloudWindowDir. The read helpers return null or false for a missing or unreadable
 * file instead of throwing. getFileCount and deleteFile take absolute locations, and getDiskDir
 * picks the app's own storage root.
 */
package com.garrevan.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers. Relative folders are resolved under AppSettings.cloudWindowDir ("" = that folder).
 */
public class FileUtils {

    /**
     * The app's external files folder, else its internal one.
     */
    public static File getDiskDir(Context context, String sub) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // Both null and an empty sub give the root itself; "logs" gives root/logs.
        return sub == null || sub.isEmpty() ? dir : new File(dir, sub);
    }

    /**
     * Number of files in the folder (and its subfolders when recursive); 0 if it is missing.
     */
    public static long getFileCount(File dir, boolean recursive) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing path or a plain file, so both count as 0.
        if (files == null) {
            return 0;
        }
        long count = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                // Folders are never counted themselves; without recursive their contents are
                // skipped too.
                if (recursive) {
                    count += getFileCount(file, true);
                }
            } else {
                count++;
            }
        }
        return count;
    }

    public static boolean fileExists(String relDir, String name) {
        return getFile(relDir, name).exists();
    }

    /**
     * The file's text in UTF-8, or null when it cannot be read.
     */
    public static String readFile(String relDir, String name) {
        try {
            return new String(Files.readAllBytes(getFile(relDir, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Deletes a file or a folder with everything in it.
     */
    public static void deleteFile(String absPath) {
        delete(new File(absPath));
    }

    public static Bitmap getBitmap(String relDir, String name) {
        File file = getFile(relDir, name);
        // isFile rules out missing paths and folders; decodeFile can still return null for a file
        // that is not an image.
        return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public static Drawable getDrawable(String relDir, String name) {
        File file = getFile(relDir, name);
        return file.isFile() ? Drawable.createFromPath(file.getAbsolutePath()) : null;
    }

    private static File getFile(String relDir, String name) {
        return new File(new File(AppSettings.cloudWindowDir, relDir), name);
    }

    private static void delete(File file) {
        // Children are deleted first because File.delete removes only empty folders.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
