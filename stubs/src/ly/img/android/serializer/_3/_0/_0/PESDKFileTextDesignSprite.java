package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a text design sprite.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileTextDesignSprite extends PESDKFileSprite {

    private PESDKFileTextDesignSpriteOptions options;

    public PESDKFileTextDesignSpriteOptions getOptions() {
        return options;
    }

    @Override
    public Kind oneOf() {
        return Kind.TEXT_DESIGN;
    }
}
