package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a linear focus: start
 * and end (relative to the crop) and blur radius.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileLinearFocusOptions {

    private PESDKFileVector start;
    private PESDKFileVector end;
    private double blurRadius;

    public PESDKFileVector getStart() {
        return start;
    }

    public PESDKFileVector getEnd() {
        return end;
    }

    public double getBlurRadius() {
        return blurRadius;
    }
}
