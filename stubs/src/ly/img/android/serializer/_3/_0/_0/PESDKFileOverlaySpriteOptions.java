package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): an overlay, by
 * identifier, with its intensity and blend mode name.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileOverlaySpriteOptions {

    private String identifier;
    private Double intensity;
    private String blendMode;

    public String getIdentifier() {
        return identifier;
    }

    public Double getIntensity() {
        return intensity;
    }

    public String getBlendMode() {
        return blendMode;
    }
}
