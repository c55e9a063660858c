package ly.img.android.pesdk.backend.filter;

/**
 * Stand-in for the photo editor SDK's FilterAsset (the SDK is not served): a filter the editor's
 * {@link ly.img.android.pesdk.backend.model.state.AssetConfig} offers under its identifier.
 */
public class FilterAsset {
}
