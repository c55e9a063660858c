package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): one sprite, told apart
 * by its "type"; oneOf names the kind and getValue gives the sprite.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = PESDKFileTextSprite.class, name = "text"),
        @JsonSubTypes.Type(value = PESDKFileBrushSprite.class, name = "brush"),
        @JsonSubTypes.Type(value = PESDKFileFrameSprite.class, name = "frame"),
        @JsonSubTypes.Type(value = PESDKFileOverlaySprite.class, name = "overlay"),
        @JsonSubTypes.Type(value = PESDKFileStickerSprite.class, name = "sticker"),
        @JsonSubTypes.Type(value = PESDKFileTextDesignSprite.class, name = "textdesign")
})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class PESDKFileSprite {

    public enum Kind {
        TEXT, BRUSH, FRAME, OVERLAY, STICKER, TEXT_DESIGN
    }

    public abstract Kind oneOf();

    @JsonIgnore
    public Object getValue() {
        return this;
    }
}
