package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a radial focus.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileRadialFocus extends PESDKFileFocusOptions {

    private PESDKFileRadialFocusOptions options;

    public PESDKFileRadialFocusOptions getOptions() {
        return options;
    }

    @Override
    public Kind oneOf() {
        return Kind.RADIAL;
    }
}
