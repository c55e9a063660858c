package ly.img.android.pesdk.backend.model.state.layer;

import ly.img.android.pesdk.backend.model.state.LayerListSettings;

/**
 * Part of the photo editor SDK stand-in (the SDK is not served): what the sprite layers share, their
 * place (relative to the image), rotation in degrees and flips.
 */
public abstract class SpriteLayerSettings extends LayerListSettings.LayerSettings {

    private float x;
    private float y;
    private float rotation;
    private boolean flippedHorizontally;
    private boolean flippedVertically;

    protected void setPosition(float x, float y, float rotation) {
        this.x = x;
        this.y = y;
        this.rotation = rotation;
    }

    public void flipHorizontal() {
        flippedHorizontally = !flippedHorizontally;
    }

    public void flipVertical() {
        flippedVertically = !flippedVertically;
    }
}
