package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): an overlay.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileOverlaySprite extends PESDKFileSprite {

    private PESDKFileOverlaySpriteOptions options;

    public PESDKFileOverlaySpriteOptions getOptions() {
        return options;
    }

    @Override
    public Kind oneOf() {
        return Kind.OVERLAY;
    }
}
