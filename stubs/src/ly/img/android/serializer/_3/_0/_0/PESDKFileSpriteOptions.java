package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.util.List;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): the sprites (layers),
 * in order.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileSpriteOptions {

    private List<PESDKFileSprite> sprites;

    public List<PESDKFileSprite> getSprites() {
        return sprites;
    }
}
