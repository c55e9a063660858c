package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.brush.models.Painting;

/**
 * Stand-in for the photo editor SDK's BrushSettings (the SDK is not served): the brush painting
 * over the edited image.
 */
public class BrushSettings extends LayerListSettings.LayerSettings {

    private final Painting painting = new Painting();

    public Painting getPainting() {
        return painting;
    }
}
