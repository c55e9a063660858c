package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a brush: diameter
 * relative to the crop, hardness and colour.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileBrushFace {

    private double size;
    private double hardness;
    private PESDKFileColor color;

    public double getSize() {
        return size;
    }

    public double getHardness() {
        return hardness;
    }

    public PESDKFileColor getColor() {
        return color;
    }
}
