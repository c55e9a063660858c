package ly.img.android.pesdk.backend.model.state.layer;

import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;

/**
 * Stand-in for the photo editor SDK's ImageStickerLayerSettings (the SDK is not served): a sticker
 * layer, with its own colour adjustments, opacity and tint or ink colour.
 */
public class ImageStickerLayerSettings extends SpriteLayerSettings {

    private final ImageStickerAsset sticker;
    private double size;
    private float contrast;
    private float brightness;
    private float saturation;
    private float opacity = 1;
    private int stickerTint;
    private int stickerInk;

    public ImageStickerLayerSettings(ImageStickerAsset sticker) {
        this.sticker = sticker;
    }

    /** Size (of the longer side) relative to the image. */
    public void setPosition(float x, float y, float rotation, double size) {
        setPosition(x, y, rotation);
        this.size = size;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setStickerTint(int stickerTint) {
        this.stickerTint = stickerTint;
    }

    public void setStickerInk(int stickerInk) {
        this.stickerInk = stickerInk;
    }
}
