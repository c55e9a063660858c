package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.util.List;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): one brush stroke: its
 * points (relative to the crop) and brush.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFilePath {

    private List<PESDKFileVector> points;
    private PESDKFileBrushFace brush;

    public List<PESDKFileVector> getPoints() {
        return points;
    }

    public PESDKFileBrushFace getBrush() {
        return brush;
    }
}
