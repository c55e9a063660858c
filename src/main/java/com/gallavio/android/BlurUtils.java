package com.gallavio.android;

import android.graphics.Bitmap;

/**
 * Blurs pictures shown as backgrounds.
 */
public class BlurUtils {

    private static final int BLUR_FACTOR = 8;

    /**
     * A blurred copy of the bitmap, of the same size: it is shrunk and enlarged again with
     * filtering, which averages each block of pixels.
     */
    public static Bitmap createBlurredBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / BLUR_FACTOR),
                Math.max(1, height / BLUR_FACTOR), true);
        return Bitmap.createScaledBitmap(small, width, height, true);
    }
}
