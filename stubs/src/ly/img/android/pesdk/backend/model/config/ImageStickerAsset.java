package ly.img.android.pesdk.backend.model.config;

/**
 * Stand-in for the photo editor SDK's ImageStickerAsset (the SDK is not served): a sticker image,
 * with the way a colour applies to it.
 */
public class ImageStickerAsset {

    public enum OPTION_MODE {
        TINT_STICKER, INK_STICKER
    }

    private final OPTION_MODE optionMode;

    public ImageStickerAsset(OPTION_MODE optionMode) {
        this.optionMode = optionMode;
    }

    public OPTION_MODE getOptionMode() {
        return optionMode;
    }
}
