package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Matrix;

/**
 * Stand-in for the photo editor SDK's Transformation (the SDK is not served): a Matrix.
 */
public class Transformation extends Matrix {

    /** A Transformation kept for reuse (reset rather than replaced). */
    public static Transformation permanent() {
        return new Transformation();
    }
}
