package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.RectF;

/**
 * Stand-in for the photo editor SDK's MultiRect (the SDK is not served): a rectangle in pixels.
 */
public class MultiRect extends RectF {

    private MultiRect(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    public static MultiRect obtain(float left, float top, float right, float bottom) {
        return new MultiRect(left, top, right, bottom);
    }

    /** Width divided by height. */
    public float calculateAspect() {
        return width() / height();
    }
}
