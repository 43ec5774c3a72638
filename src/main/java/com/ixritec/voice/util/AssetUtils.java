/*
 * Copies one asset into a file by streaming it in 4 KB chunks; try-with-resources closes both
 * streams, also when the copy fails.
 */
package com.ixritec.voice.util;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * assets工具
 */
public class AssetUtils {

    /**
     * Copies the asset to destPath. With overwrite false an existing file is kept.
     */
    public static void copyAssetFile(AssetManager assets, String assetName, String destPath, boolean overwrite)
            throws IOException {
        File dest = new File(destPath);
        // The asset isn't even opened in this case. If an earlier copy failed midway, its partial
        // file is kept here too.
        if (dest.exists() && !overwrite) {
            return;
        }
        try (InputStream in = assets.open(assetName); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
