package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a mirrored focus:
 * start and end (relative to the crop), size, gradient size and blur radius.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileMirroredFocusOptions {

    private PESDKFileVector start;
    private PESDKFileVector end;
    private Double size;
    private Double gradientSize;
    private double blurRadius;

    public PESDKFileVector getStart() {
        return start;
    }

    public PESDKFileVector getEnd() {
        return end;
    }

    public Double getSize() {
        return size;
    }

    public Double getGradientSize() {
        return gradientSize;
    }

    public double getBlurRadius() {
        return blurRadius;
    }
}
