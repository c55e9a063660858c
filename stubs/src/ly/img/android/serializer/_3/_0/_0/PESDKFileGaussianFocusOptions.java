package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a gaussian focus: its
 * blur radius.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileGaussianFocusOptions {

    private Double blurRadius;

    public Double getBlurRadius() {
        return blurRadius;
    }
}
