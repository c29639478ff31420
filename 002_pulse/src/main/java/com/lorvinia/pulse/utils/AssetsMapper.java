/*
 * Copies one packaged asset into an "assets" folder under the first external cache directory and
 * returns the copy's path, or null when the folder can't be created or the copy fails. Slashes in
 * the asset path become underscores, so nested assets are stored flat in that one folder.
 */
package com.lorvinia.pulse.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsMapper
{
    private static final String TAG = "pulse.AssetMapper";

    private Context mContext;

    public AssetsMapper(Context ctx)
    {
        mContext = ctx;
    }


    public String mapAsset(String pathInAssets)
    {
        // For example "fonts/a.ttf" is stored as "fonts_a.ttf".
        String name = pathInAssets.replace("/", "_");

        // Index 0 of getExternalCacheDirs is the primary external storage's cache directory.
        File ext_cache_dir = this.mContext.getExternalCacheDirs()[0];
        File cache_dir = new File(ext_cache_dir, "assets");

        if (!cache_dir.exists()) {
            if (!cache_dir.mkdirs()) {
                Log.e(TAG, "can not create '" + cache_dir.getAbsolutePath() + "'");
                return null;
            }
        }

        File outputFile = new File(cache_dir, name);
        String path = outputFile.getPath();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = mContext.getAssets().open(pathInAssets);
            // FileOutputStream truncates any earlier copy, so each call rewrites the file from the
            // start.
            out = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024];
            int size;
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }

            Log.e(TAG, "file size : "+outputFile.length());

        } catch (IOException e) {
            Log.e(TAG, "Failed to copy asset file: " + name, e);
            // A partial or older copy is deleted, so the return in finally replaces this value
            // with null.
            outputFile.delete();
            return path;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch(IOException e) {
            }
            if (!outputFile.exists()) {
                return null;
            }
        }
        return path;
    }
}
