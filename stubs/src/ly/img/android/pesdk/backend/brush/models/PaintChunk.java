package ly.img.android.pesdk.backend.brush.models;

/**
 * Stand-in for the photo editor SDK's PaintChunk (the SDK is not served): one stroke, its brush and
 * its points as x,y pairs relative to the image.
 */
public class PaintChunk {

    private final Brush brush;
    private final float[] points;

    public PaintChunk(Brush brush, float[] points) {
        this.brush = brush;
        this.points = points;
    }
}
