package ly.img.android.pesdk.backend.model.state.manager;

/**
 * Stand-in for the photo editor SDK's SettingsHolderInterface (the SDK is not served): gives the
 * editor's settings model of a class.
 */
public interface SettingsHolderInterface {

    <T> T getSettingsModel(Class<T> modelClass);
}
