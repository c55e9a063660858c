package ly.img.android.pesdk.backend.model.state.layer;

import ly.img.android.pesdk.backend.model.config.TextStickerConfig;

/**
 * Stand-in for the photo editor SDK's TextLayerSettings (the SDK is not served): a text layer.
 */
public class TextLayerSettings extends SpriteLayerSettings {

    private final TextStickerConfig config;
    private double fontSize;
    private double maxWidth;

    public TextLayerSettings(TextStickerConfig config) {
        this.config = config;
    }

    /** Font size and maximum width relative to the image. */
    public void setPosition(float x, float y, float rotation, double fontSize, double maxWidth) {
        setPosition(x, y, rotation);
        this.fontSize = fontSize;
        this.maxWidth = maxWidth;
    }
}
