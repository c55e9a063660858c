package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): one operation of a
 * saved edit, told apart by its "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = PESDKFileTransformOperation.class, name = "transform"),
        @JsonSubTypes.Type(value = PESDKFileOrientationOperation.class, name = "orientation"),
        @JsonSubTypes.Type(value = PESDKFileAdjustmentsOperation.class, name = "adjustments"),
        @JsonSubTypes.Type(value = PESDKFileFilterOperation.class, name = "filter"),
        @JsonSubTypes.Type(value = PESDKFileSpriteOperation.class, name = "sprite"),
        @JsonSubTypes.Type(value = PESDKFileFocusOperation.class, name = "focus")
})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class PESDKFileOperation {
}
