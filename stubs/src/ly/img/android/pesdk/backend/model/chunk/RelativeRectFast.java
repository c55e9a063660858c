package ly.img.android.pesdk.backend.model.chunk;

/**
 * Stand-in for the photo editor SDK's RelativeRectFast (the SDK is not served): a rectangle in
 * coordinates relative to the image (0..1 on each side), with the image's aspect.
 */
public class RelativeRectFast {

    private final double left;
    private final double top;
    private final double right;
    private final double bottom;
    private final double aspect;

    public RelativeRectFast(double left, double top, double right, double bottom, double aspect) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.aspect = aspect;
    }

    public double left() {
        return left;
    }

    public double top() {
        return top;
    }

    public double right() {
        return right;
    }

    public double bottom() {
        return bottom;
    }

    public double width() {
        return right - left;
    }

    public double height() {
        return bottom - top;
    }

    public double centerX() {
        return (left + right) / 2;
    }

    public double centerY() {
        return (top + bottom) / 2;
    }
}
