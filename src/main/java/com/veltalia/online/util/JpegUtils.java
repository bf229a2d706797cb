package com.veltalia.online.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Writes bitmaps as JPEG files for upload.
 */
public final class JpegUtils {

    private JpegUtils() {
    }

    /**
     * Writes bmp as a JPEG of the given quality to outPath (its directory must exist). Android's
     * encoder has no optimize switch, so optimize is not applied. Throws when there is no picture
     * to write (a null bitmap, as decoded from a file that is not a picture) or it cannot be written.
     */
    public static void compress(Bitmap bmp, int quality, String outPath, boolean optimize) {
        if (bmp == null) {
            throw new IllegalArgumentException("no picture to write");
        }
        try (FileOutputStream out = new FileOutputStream(outPath)) {
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("not written: " + outPath);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
