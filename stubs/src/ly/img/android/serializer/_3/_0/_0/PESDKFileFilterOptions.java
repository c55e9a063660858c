package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): the filter, by
 * identifier, and its intensity.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileFilterOptions {

    private String identifier;
    private Double intensity;

    public String getIdentifier() {
        return identifier;
    }

    public Double getIntensity() {
        return intensity;
    }
}
