package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): the orientation: a
 * rotation by a multiple of 90 degrees and flips.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileOrientationOperation extends PESDKFileOperation {

    private Options options;

    public Options getOptions() {
        return options;
    }

    /** Rotation in degrees and flips. */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Options {

        private int rotation;
        private boolean flipHorizontally;
        private boolean flipVertically;

        public int getRotation() {
            return rotation;
        }

        public boolean getFlipHorizontally() {
            return flipHorizontally;
        }

        public boolean getFlipVertically() {
            return flipVertically;
        }
    }
}
