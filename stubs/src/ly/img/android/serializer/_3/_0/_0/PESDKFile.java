package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the photo editor SDK's serializer (the SDK is not served): a saved edit, the list
 * of its operations.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PESDKFile {

    private List<PESDKFileOperation> operations = new ArrayList<>();

    public List<PESDKFileOperation> getOperations() {
        return operations;
    }

    /** The first operation of the class, or null. */
    public <T extends PESDKFileOperation> T getOperation(Class<T> operationClass) {
        for (PESDKFileOperation operation : operations) {
            if (operationClass.isInstance(operation)) {
                return operationClass.cast(operation);
            }
        }
        return null;
    }
}
