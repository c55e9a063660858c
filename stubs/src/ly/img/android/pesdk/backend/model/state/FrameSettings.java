package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.config.FrameAsset;

/**
 * Stand-in for the photo editor SDK's FrameSettings (the SDK is not served): the frame around the
 * edited image.
 */
public class FrameSettings extends LayerListSettings.LayerSettings {

    private FrameAsset frameConfig;
    private float frameScale = 1;
    private float frameOpacity = 1;

    public void setFrameConfig(FrameAsset frameConfig) {
        this.frameConfig = frameConfig;
    }

    public void setFrameScale(float frameScale) {
        this.frameScale = frameScale;
    }

    public void setFrameOpacity(float frameOpacity) {
        this.frameOpacity = frameOpacity;
    }
}
