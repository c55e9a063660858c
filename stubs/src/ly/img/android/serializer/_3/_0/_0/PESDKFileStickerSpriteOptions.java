package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a sticker, by
 * identifier: place (relative to the crop), dimensions, rotation in radians, adjustments, flips,
 * opacity and tint colour.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileStickerSpriteOptions {

    private String identifier;
    private PESDKFileVector position;
    private PESDKFileVector dimensions;
    private double rotation;
    private PESDKFileAdjustments adjustments;
    private Boolean flipHorizontally;
    private Boolean flipVertically;
    private Double alpha;
    private PESDKFileColor tintColor;

    public String getIdentifier() {
        return identifier;
    }

    public PESDKFileVector getPosition() {
        return position;
    }

    public PESDKFileVector getDimensions() {
        return dimensions;
    }

    public double getRotation() {
        return rotation;
    }

    public PESDKFileAdjustments getAdjustments() {
        return adjustments;
    }

    public Boolean getFlipHorizontally() {
        return flipHorizontally;
    }

    public Boolean getFlipVertically() {
        return flipVertically;
    }

    public Double getAlpha() {
        return alpha;
    }

    public PESDKFileColor getTintColor() {
        return tintColor;
    }
}
