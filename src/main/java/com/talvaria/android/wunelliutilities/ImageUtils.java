package com.talvaria.android.wunelliutilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

    private static byte[] toJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Always JPEG at quality 90, so any transparency and the original format are lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Scales the image down, keeping its aspect ratio, to fit within the target size, and returns
     * it as JPEG. Smaller images keep their size; bytes that are not an image come back unchanged.
     */
    public static byte[] generateScaledBytes(byte[] imageBytes, int targetHeight, int targetWidth) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        if (bitmap == null) {
            return imageBytes;
        }
        // Capped at 1, so images only shrink; e.g. 4000x3000 into 1000x1000 gives 0.25, that is
        // 1000x750.
        float scale = Math.min(1f, Math.min((float) targetWidth / bitmap.getWidth(), (float) targetHeight / bitmap.getHeight()));
        // Each side is kept at least 1 pixel, because createScaledBitmap rejects a size of 0.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        return toJpeg(scaled);
    }

    /**
     * Rotates the image clockwise by the orientation in degrees and returns it as JPEG.
     */
    public static byte[] correctOrientation(byte[] imageBytes, int orientation) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        // With orientation 0 the input bytes come back untouched, not re-encoded.
        if (bitmap == null || orientation == 0) {
            return imageBytes;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        return toJpeg(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }
}
