package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a radial focus: start
 * and end (relative to the crop), gradient radius and blur radius.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileRadialFocusOptions {

    private PESDKFileVector start;
    private PESDKFileVector end;
    private Double gradientRadius;
    private Double blurRadius;

    public PESDKFileVector getStart() {
        return start;
    }

    public PESDKFileVector getEnd() {
        return end;
    }

    public Double getGradientRadius() {
        return gradientRadius;
    }

    public Double getBlurRadius() {
        return blurRadius;
    }
}
