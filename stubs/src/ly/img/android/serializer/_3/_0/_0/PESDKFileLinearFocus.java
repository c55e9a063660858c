package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a linear focus.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileLinearFocus extends PESDKFileFocusOptions {

    private PESDKFileLinearFocusOptions options;

    public PESDKFileLinearFocusOptions getOptions() {
        return options;
    }

    @Override
    public Kind oneOf() {
        return Kind.LINEAR;
    }
}
