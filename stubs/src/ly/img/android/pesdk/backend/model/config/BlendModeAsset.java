package ly.img.android.pesdk.backend.model.config;

/**
 * Stand-in for the photo editor SDK's BlendModeAsset (the SDK is not served): a blend mode for
 * overlays, offered under its name.
 */
public class BlendModeAsset {

    private final String blendMode;

    public BlendModeAsset(String blendMode) {
        this.blendMode = blendMode;
    }

    public String getBlendMode() {
        return blendMode;
    }
}
