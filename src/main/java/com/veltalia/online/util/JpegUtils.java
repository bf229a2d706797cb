package com.veltalia.online.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes bitmaps as JPEG files for upload.
 */
public final class JpegUtils {

    private JpegUtils() {
    }

    /**
     * Writes bmp as a JPEG of the given quality to outPath (its directory must exist). Android's
     * encoder has no optimize switch, so optimize is not applied. Returns false for a null bitmap
     * or path, or when writing fails.
     */
    public static boolean compress(Bitmap bmp, int quality, String outPath, boolean optimize) {
        if (bmp == null || outPath == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outPath);
            return bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.e("JpegUtils", String.valueOf(e.getMessage()), e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
