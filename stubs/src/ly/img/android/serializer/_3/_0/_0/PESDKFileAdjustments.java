package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): the colour adjustments
 * of a sticker.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileAdjustments {

    private double contrast;
    private double brightness;
    private double saturation;

    public double getContrast() {
        return contrast;
    }

    public double getBrightness() {
        return brightness;
    }

    public double getSaturation() {
        return saturation;
    }
}
