package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;

/**
 * Stand-in for the photo editor SDK's TransformSettings (the SDK is not served): crop, orientation
 * and flip of the edited image.
 */
public class TransformSettings {

    private boolean horizontalFlipped;
    private int orientationRotation;
    private float orientationOffsetRotation;
    private RelativeRectFast relativeCropRect;

    public void setHorizontalFlipped(boolean horizontalFlipped) {
        this.horizontalFlipped = horizontalFlipped;
    }

    /** In degrees, a multiple of 90. */
    public void setOrientationRotation(int orientationRotation) {
        this.orientationRotation = orientationRotation;
    }

    /** The free rotation added to the orientation, in degrees. */
    public void setOrientationOffsetRotation(float orientationOffsetRotation) {
        this.orientationOffsetRotation = orientationOffsetRotation;
    }

    public void setRelativeCropRect(RelativeRectFast relativeCropRect) {
        this.relativeCropRect = relativeCropRect;
    }
}
