package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): the filter operation.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFileFilterOperation extends PESDKFileOperation {

    private PESDKFileFilterOptions options;

    public PESDKFileFilterOptions getOptions() {
        return options;
    }
}
