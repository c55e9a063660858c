package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a point or a size: x
 * and y.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileVector {

    private Double x;
    private Double y;

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    /** A new {x, y} array. */
    @JsonIgnore
    public float[] getValue() {
        return new float[]{x.floatValue(), y.floatValue()};
    }

    /** The larger of x and y. */
    @JsonIgnore
    public double getMax() {
        return Math.max(x, y);
    }
}
