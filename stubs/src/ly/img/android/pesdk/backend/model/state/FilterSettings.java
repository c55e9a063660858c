package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.filter.FilterAsset;

/**
 * Stand-in for the photo editor SDK's FilterSettings (the SDK is not served): the filter applied to
 * the edited image and its intensity.
 */
public class FilterSettings {

    private FilterAsset filter;
    private float intensity = 1;

    public void setFilter(FilterAsset filter) {
        this.filter = filter;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
