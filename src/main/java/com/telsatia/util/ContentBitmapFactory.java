package com.telsatia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens and decodes the photos and videos that the app picks or captures, from file: and
 * content: URIs.
 */
public class ContentBitmapFactory {

    /**
     * The file in the app's cache that the camera is given to write a photo to, as a content: URI
     * of the app's file provider. It is always the same, so it is found again when the camera
     * returns without a URI.
     */
    public static Uri captureUri(Context context) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                new File(context.getCacheDir(), "capture.jpg"));
    }

    /**
     * A file: URI gives a FileInputStream, whose length its callers can read.
     */
    public static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(new File(uri.getPath()));
        }
        return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Decodes the image sampled down towards the target size and fills outMatrix with the
     * transform that fits it, centered, in a view of that size. A target of 0 decodes it whole
     * with an identity matrix. Null when the image can't be read or decoded.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri, int targetWidth, int targetHeight, Matrix outMatrix) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size. If the stream can't be opened or decoded, outWidth
        // and outHeight stay at 0 or below, and the check below returns null.
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        options.inSampleSize = 1;
        if (targetWidth > 0 && targetHeight > 0) {
            // The sample size doubles only while the next halving still covers the target in both
            // directions, so the result never falls below the target. For example, 4000x3000
            // towards 1000x750 stops at 4, giving 1000x750, because 8 would give 500x375.
            while (options.outWidth / (options.inSampleSize * 2) >= targetWidth
                    && options.outHeight / (options.inSampleSize * 2) >= targetHeight) {
                options.inSampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        // The URI is opened again, because the first pass's stream was closed.
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null) {
            return null;
        }

        if (outMatrix != null) {
            outMatrix.reset();
            if (targetWidth > 0 && targetHeight > 0) {
                RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                RectF target = new RectF(0, 0, targetWidth, targetHeight);
                // The matrix maps the decoded, sampled size, because that is the bitmap it will
                // transform.
                outMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
            }
        }
        return bitmap;
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        try (InputStream stream = openInputStream(context, uri)) {
            // A content provider can return a null stream. That counts as a failed decode, not an
            // error.
            return stream != null ? BitmapFactory.decodeStream(stream, null, options) : null;
        } catch (IOException | SecurityException e) {
            NomLog.d("ContentBitmapFactory", "decode failed: " + uri + " " + e.getMessage());
            return null;
        }
    }
}
