package ly.img.android.pesdk.backend.model.state;

/**
 * Stand-in for the photo editor SDK's EditorLoadSettings (the SDK is not served): the size in
 * pixels of the image being edited.
 */
public class EditorLoadSettings {

    private int imageSourceWidth;
    private int imageSourceHeight;

    /** The stand-in has no image decoder of its own: the size held so far stays. */
    public void loadImageInfo() {
    }

    public int getImageSourceWidth() {
        return imageSourceWidth;
    }

    public int getImageSourceHeight() {
        return imageSourceHeight;
    }
}
