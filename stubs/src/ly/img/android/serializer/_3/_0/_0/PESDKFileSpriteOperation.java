package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): the sprites operation.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileSpriteOperation extends PESDKFileOperation {

    private PESDKFileSpriteOptions options;

    public PESDKFileSpriteOptions getOptions() {
        return options;
    }
}
