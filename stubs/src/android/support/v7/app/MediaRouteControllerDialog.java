package android.support.v7.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for mediarouter-v7's MediaRouteControllerDialog (mediarouter is not served): a dialog
 * showing the media control view its subclass makes.
 */
public class MediaRouteControllerDialog extends AppCompatDialog {

    private boolean volumeControlEnabled;

    public MediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
    }

    /** The view shown in the dialog; null shows nothing. */
    public View onCreateMediaControlView(Bundle savedInstanceState) {
        return null;
    }

    public void setVolumeControlEnabled(boolean enable) {
        volumeControlEnabled = enable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = onCreateMediaControlView(savedInstanceState);
        if (view != null) {
            setContentView(view);
        }
    }
}
