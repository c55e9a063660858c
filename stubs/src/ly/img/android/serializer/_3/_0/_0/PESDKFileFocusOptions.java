package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): the focus, told apart
 * by its "type"; oneOf names the kind and getValue gives the focus.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = PESDKFileMirroredFocus.class, name = "mirrored"),
        @JsonSubTypes.Type(value = PESDKFileRadialFocus.class, name = "radial"),
        @JsonSubTypes.Type(value = PESDKFileLinearFocus.class, name = "linear"),
        @JsonSubTypes.Type(value = PESDKFileGaussianFocus.class, name = "gaussian")
})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class PESDKFileFocusOptions {

    public enum Kind {
        MIRRORED, RADIAL, LINEAR, GAUSSIAN
    }

    public abstract Kind oneOf();

    @JsonIgnore
    public Object getValue() {
        return this;
    }
}
