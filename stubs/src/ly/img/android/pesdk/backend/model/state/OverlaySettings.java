package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.config.OverlayAsset;

/**
 * Stand-in for the photo editor SDK's OverlaySettings (the SDK is not served): the overlay image
 * blended over the edited image.
 */
public class OverlaySettings extends LayerListSettings.LayerSettings {

    private OverlayAsset overlayAsset;
    private float intensity = 1;
    private String blendMode;

    public void setOverlayAsset(OverlayAsset overlayAsset) {
        this.overlayAsset = overlayAsset;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setBlendMode(String blendMode) {
        this.blendMode = blendMode;
    }
}
