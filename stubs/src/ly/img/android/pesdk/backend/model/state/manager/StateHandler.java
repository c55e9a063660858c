package ly.img.android.pesdk.backend.model.state.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the photo editor SDK's StateHandler (the SDK is not served): holds one settings
 * model per class, made (with its no-argument constructor) the first time it is asked for.
 */
public class StateHandler implements SettingsHolderInterface {

    private final Map<Class<?>, Object> models = new HashMap<>();

    @Override
    public <T> T getSettingsModel(Class<T> modelClass) {
        Object model = models.get(modelClass);
        if (model == null) {
            try {
                model = modelClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("Cannot make settings model " + modelClass.getName(), e);
            }
            models.put(modelClass, model);
        }
        return modelClass.cast(model);
    }
}
