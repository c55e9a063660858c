/*
 * The setters only store values that no method here returns, so nothing is applied to an image,
 * while the SDK's settings drive how it renders the edited photo.
 */
package ly.img.android.pesdk.backend.model.state;

/**
 * Stand-in for the photo editor SDK's ColorAdjustmentSettings (the SDK is not served): the colour
 * adjustments of the edited image.
 */
public class ColorAdjustmentSettings {

    private float gamma = 1;
    private float whites;
    private float blacks;
    private float temperature;
    private float clarity;
    private float shadow;
    private float contrast;
    private float exposure;
    private float highlight;
    private float saturation;
    private float brightness;

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }

    public void setWhites(float whites) {
        this.whites = whites;
    }

    public void setBlacks(float blacks) {
        this.blacks = blacks;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setClarity(float clarity) {
        this.clarity = clarity;
    }

    public void setShadow(float shadow) {
        this.shadow = shadow;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    public void setHighlight(float highlight) {
        this.highlight = highlight;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }
}
