package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a text design, by
 * identifier: place (relative to the crop), rotation in radians, width, flips, inversion, text,
 * layout seed, colour and padding.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileTextDesignSpriteOptions {

    private String identifier;
    private PESDKFileVector position;
    private double rotation;
    private double width;
    private Boolean flipHorizontally;
    private Boolean flipVertically;
    private boolean inverted;
    private String text;
    private long seed;
    private PESDKFileColor color;
    private Double padding;

    public String getIdentifier() {
        return identifier;
    }

    public PESDKFileVector getPosition() {
        return position;
    }

    public double getRotation() {
        return rotation;
    }

    public double getWidth() {
        return width;
    }

    public Boolean getFlipHorizontally() {
        return flipHorizontally;
    }

    public Boolean getFlipVertically() {
        return flipVertically;
    }

    public boolean getInverted() {
        return inverted;
    }

    public String getText() {
        return text;
    }

    public long getSeed() {
        return seed;
    }

    public PESDKFileColor getColor() {
        return color;
    }

    public Double getPadding() {
        return padding;
    }
}
