package ly.img.android.pesdk.backend.model.config;

/**
 * Stand-in for the photo editor SDK's OverlayAsset (the SDK is not served): an overlay image the editor's
 * {@link ly.img.android.pesdk.backend.model.state.AssetConfig} offers under its identifier.
 */
public class OverlayAsset {
}
