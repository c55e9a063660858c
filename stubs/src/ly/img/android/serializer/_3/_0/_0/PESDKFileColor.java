package ly.img.android.serializer._3._0._0;

import android.graphics.Color;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a colour.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileColor {

    private Rgba rgba;

    public Rgba getRgba() {
        return rgba;
    }

    /** Red, green, blue and alpha from 0 to 1. */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Rgba {

        private float red;
        private float green;
        private float blue;
        private float alpha;

        /** As an ARGB colour int. */
        public int getValue() {
            return Color.argb(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255),
                    Math.round(blue * 255));
        }
    }
}
