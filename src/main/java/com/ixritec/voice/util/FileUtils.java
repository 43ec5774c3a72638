/*
 * Reads a whole file into memory as a string and turns every failure into null instead of an
 * exception.
 */
package com.ixritec.voice.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * Reads the whole file dir/fileName as UTF-8 text; null when it is missing or unreadable.
     */
    public static String readFile(String dir, String fileName) {
        File file = new File(dir, fileName);
        // A directory fails this check too. An empty file passes and yields an empty string.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A 10000-byte file is read as 4096, 4096 and 1808 bytes, then read returns -1.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
