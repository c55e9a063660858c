package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): the crop: its corners
 * relative to the image and its rotation in radians.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileTransformOperation extends PESDKFileOperation {

    private Options options;

    public Options getOptions() {
        return options;
    }

    /** Crop start and end corners, rotation in radians. */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Options {

        private double rotation;
        private PESDKFileVector start;
        private PESDKFileVector end;

        public double getRotation() {
            return rotation;
        }

        public PESDKFileVector getStart() {
            return start;
        }

        public PESDKFileVector getEnd() {
            return end;
        }
    }
}
