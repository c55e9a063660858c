package ly.img.android.pesdk.backend.model.state;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the photo editor SDK's LayerListSettings (the SDK is not served): the layers drawn
 * over the edited image, in order.
 */
public class LayerListSettings {

    /** A layer: a sprite, or the frame, overlay or brush painting of the image. */
    public abstract static class LayerSettings {
    }

    private final List<LayerSettings> layers = new ArrayList<>();

    public void addLayer(LayerSettings layer) {
        layers.add(layer);
    }
}
