package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a gaussian focus.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileGaussianFocus extends PESDKFileFocusOptions {

    private PESDKFileGaussianFocusOptions options;

    public PESDKFileGaussianFocusOptions getOptions() {
        return options;
    }

    @Override
    public Kind oneOf() {
        return Kind.GAUSSIAN;
    }
}
