package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a text sprite.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileTextSprite extends PESDKFileSprite {

    private PESDKFileTextSpriteOptions options;

    public PESDKFileTextSpriteOptions getOptions() {
        return options;
    }

    @Override
    public Kind oneOf() {
        return Kind.TEXT;
    }
}
