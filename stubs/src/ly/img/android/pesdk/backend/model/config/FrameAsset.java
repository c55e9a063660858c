package ly.img.android.pesdk.backend.model.config;

/**
 * Stand-in for the photo editor SDK's FrameAsset (the SDK is not served): a frame the editor's
 * {@link ly.img.android.pesdk.backend.model.state.AssetConfig} offers under its identifier.
 */
public class FrameAsset {
}
