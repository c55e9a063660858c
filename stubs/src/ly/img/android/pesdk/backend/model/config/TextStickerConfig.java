package ly.img.android.pesdk.backend.model.config;

import android.graphics.Paint;

/**
 * Stand-in for the photo editor SDK's TextStickerConfig (the SDK is not served): the text, alignment,
 * font and colours of a text layer.
 */
public class TextStickerConfig {

    private final String text;
    private final Paint.Align align;
    private final FontAsset font;
    private final int color;
    private final int backgroundColor;

    public TextStickerConfig(String text, Paint.Align align, FontAsset font, int color, int backgroundColor) {
        this.text = text;
        this.align = align;
        this.font = font;
        this.color = color;
        this.backgroundColor = backgroundColor;
    }
}
