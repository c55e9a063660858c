package ly.img.android.pesdk.backend.text_design.layout;

/**
 * Stand-in for the photo editor SDK's TextDesign (the SDK is not served): a text design the editor's
 * {@link ly.img.android.pesdk.backend.model.state.AssetConfig} offers under its identifier.
 */
public class TextDesign {
}
