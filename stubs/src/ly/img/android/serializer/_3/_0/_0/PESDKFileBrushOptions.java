package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.util.List;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): the strokes of a brush
 * painting.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileBrushOptions {

    private List<PESDKFilePath> paths;

    public List<PESDKFilePath> getPaths() {
        return paths;
    }
}
