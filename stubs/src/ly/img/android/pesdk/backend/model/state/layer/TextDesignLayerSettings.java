package ly.img.android.pesdk.backend.model.state.layer;

import ly.img.android.pesdk.backend.text_design.layout.TextDesign;

/**
 * Stand-in for the photo editor SDK's TextDesignLayerSettings (the SDK is not served): a text laid
 * out by a text design.
 */
public class TextDesignLayerSettings extends SpriteLayerSettings {

    private final TextDesign textDesign;
    private double width;
    private boolean inverted;
    private String text;
    private long seed;
    private int color;
    private double padding;

    public TextDesignLayerSettings(TextDesign textDesign) {
        this.textDesign = textDesign;
    }

    /** Width relative to the image. */
    public void setPosition(float x, float y, float rotation, double width) {
        setPosition(x, y, rotation);
        this.width = width;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Seeds the random choices of the design's layout. */
    public void setSeed(long seed) {
        this.seed = seed;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setPaddingRelativeToImageSmallerSide(double padding) {
        this.padding = padding;
    }
}
