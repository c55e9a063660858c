package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a frame.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileFrameSprite extends PESDKFileSprite {

    private PESDKFileFrameSpriteOptions options;

    public PESDKFileFrameSpriteOptions getOptions() {
        return options;
    }

    @Override
    public Kind oneOf() {
        return Kind.FRAME;
    }
}
