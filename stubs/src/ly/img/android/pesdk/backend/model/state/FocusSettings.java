package ly.img.android.pesdk.backend.model.state;

/**
 * Stand-in for the photo editor SDK's FocusSettings (the SDK is not served): the focus (blur) mode,
 * its intensity and where it lies on the edited image.
 */
public class FocusSettings {

    public enum MODE {
        NO_FOCUS, RADIAL, MIRRORED, LINEAR, GAUSSIAN
    }

    private MODE focusMode = MODE.NO_FOCUS;
    private float intensity;
    private float focusX;
    private float focusY;
    private float focusAngle;
    private double focusInnerRadius;
    private double focusOuterRadius;

    public void setFocusMode(MODE focusMode) {
        this.focusMode = focusMode;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /** Centre relative to the image, angle in degrees, inner and outer size relative to the image. */
    public void setFocusPosition(float x, float y, float angle, double innerRadius, double outerRadius) {
        focusX = x;
        focusY = y;
        focusAngle = angle;
        focusInnerRadius = innerRadius;
        focusOuterRadius = outerRadius;
    }
}
