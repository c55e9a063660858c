package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a sticker sprite.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileStickerSprite extends PESDKFileSprite {

    private PESDKFileStickerSpriteOptions options;

    public PESDKFileStickerSpriteOptions getOptions() {
        return options;
    }

    @Override
    public Kind oneOf() {
        return Kind.STICKER;
    }
}
