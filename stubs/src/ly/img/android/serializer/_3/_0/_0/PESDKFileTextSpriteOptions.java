/*
 * Holds one text sprite's settings, which Jackson fills straight into the private fields; the
 * boxed flip getters return null when the saved data omits them, and Alignment maps onto Android's
 * Paint.Align.
 */
package ly.img.android.serializer._3._0._0;

import android.graphics.Paint;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a text sprite: text,
 * font, alignment, colours, place (relative to the crop), font size, maximum width, rotation in
 * radians and flips.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileTextSpriteOptions {

    private String text;
    private String fontIdentifier;
    private Alignment alignment;
    private PESDKFileColor color;
    private PESDKFileColor backgroundColor;
    private PESDKFileVector position;
    private double fontSize;
    private double maxWidth;
    private double rotation;
    private Boolean flipHorizontally;
    private Boolean flipVertically;

    public String getText() {
        return text;
    }

    public String getFontIdentifier() {
        return fontIdentifier;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public PESDKFileColor getColor() {
        return color;
    }

    public PESDKFileColor getBackgroundColor() {
        return backgroundColor;
    }

    public PESDKFileVector getPosition() {
        return position;
    }

    public double getFontSize() {
        return fontSize;
    }

    public double getMaxWidth() {
        return maxWidth;
    }

    public double getRotation() {
        return rotation;
    }

    public Boolean getFlipHorizontally() {
        return flipHorizontally;
    }

    public Boolean getFlipVertically() {
        return flipVertically;
    }

    public enum Alignment {
        LEFT(Paint.Align.LEFT), CENTER(Paint.Align.CENTER), RIGHT(Paint.Align.RIGHT);

        private final Paint.Align value;

        Alignment(Paint.Align value) {
            this.value = value;
        }

        public Paint.Align getValue() {
            return value;
        }
    }
}
