/*
 * Jackson fills these eleven private fields directly because of the field visibility setting, and
 * each getter returns its field unchanged.
 */
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): the colour
 * adjustments; an absent one is null.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileAdjustmentsOptions {

    private Double gamma;
    private Double whites;
    private Double blacks;
    private Double temperature;
    private Double clarity;
    private Double shadows;
    private Double contrast;
    private Double exposure;
    private Double highlights;
    private Double saturation;
    private Double brightness;

    public Double getGamma() {
        return gamma;
    }

    public Double getWhites() {
        return whites;
    }

    public Double getBlacks() {
        return blacks;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Double getClarity() {
        return clarity;
    }

    public Double getShadows() {
        return shadows;
    }

    public Double getContrast() {
        return contrast;
    }

    public Double getExposure() {
        return exposure;
    }

    public Double getHighlights() {
        return highlights;
    }

    public Double getSaturation() {
        return saturation;
    }

    public Double getBrightness() {
        return brightness;
    }
}
