package ly.img.android.pesdk.backend.model.state;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the photo editor SDK's AssetConfig (the SDK is not served): the assets the editor
 * offers, one map per asset class, keyed by identifier.
 */
public class AssetConfig {

    private final Map<Class<?>, Map<String, ?>> assetMaps = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Map<String, T> getAssetMap(Class<T> assetClass) {
        Map<String, T> assetMap = (Map<String, T>) assetMaps.get(assetClass);
        if (assetMap == null) {
            assetMap = new HashMap<>();
            assetMaps.put(assetClass, assetMap);
        }
        return assetMap;
    }
}
