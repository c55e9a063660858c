package ly.img.android.pesdk.backend.brush.models;

/**
 * Stand-in for the photo editor SDK's Brush (the SDK is not served): size (relative to the image),
 * hardness and colour of a brush stroke.
 */
public class Brush {

    private final double size;
    private final double hardness;
    private final int color;

    public Brush(double size, double hardness, int color) {
        this.size = size;
        this.hardness = hardness;
        this.color = color;
    }
}
