package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a frame, by
 * identifier, with its size and opacity.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileFrameSpriteOptions {

    private String identifier;
    private Double size;
    private Double alpha;

    public String getIdentifier() {
        return identifier;
    }

    public Double getSize() {
        return size;
    }

    public Double getAlpha() {
        return alpha;
    }
}
