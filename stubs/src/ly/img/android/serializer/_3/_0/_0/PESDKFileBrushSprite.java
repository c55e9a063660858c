package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a brush painting.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileBrushSprite extends PESDKFileSprite {

    private PESDKFileBrushOptions options;

    public PESDKFileBrushOptions getOptions() {
        return options;
    }

    @Override
    public Kind oneOf() {
        return Kind.BRUSH;
    }
}
