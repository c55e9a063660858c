/*
 * Builds a vertical layout with a fragment container above an OK button, and hosts the
 * folder-browser fragment inside that container. The fragment receives the source plugin id
 * through its arguments. OK reads the browser's current folder, stores it in the source's config
 * when that config is a MediaSourcePluginConfig, and returns it as the result. The back key first
 * goes to the browser. The fragment is looked up by tag before being created, so a recreated
 * activity reuses the fragment restored by the fragment manager instead of adding a second one.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.android.controller.AndroidSaveToFileBrowserViewController;
import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.jazz.androidsync.R;

import java.io.File;

/**
 * Lets the user pick the device folder where the chosen items of a source
 * (REFRESHABLE_PLUGIN_ID_PARAM) are saved. The folder goes back to the calling screen in
 * RESULT_OUTPUT_DIRECTORY, with PARAM_BWS_FORCED as it came, and is remembered in the source's
 * config as the next starting folder.
 */
public class AndroidSaveToScreen extends BasicFragmentBackActivity {

    public static final String REFRESHABLE_PLUGIN_ID_PARAM = "REFRESHABLE_PLUGIN_ID_PARAM";
    public static final String PARAM_BWS_FORCED = "PARAM_BWS_FORCED";
    public static final String RESULT_OUTPUT_DIRECTORY = "RESULT_OUTPUT_DIRECTORY";

    private static final String FILE_BROWSER_FRAGMENT_TAG = "SaveToFileBrowser";

    private SaveToFileBrowserView fileBrowserView;
    /**
     * Taken from the intent, -1 when absent; used both as the fragment's argument and to find the
     * plugin on save.
     */
    private int sourcePluginId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Controller controller = Controller.getInstance();
        setTitle(controller.getLocalization().getLanguage("save_to_device_toast"));
        sourcePluginId = getIntent().getIntExtra(REFRESHABLE_PLUGIN_ID_PARAM, -1);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.common_fragmentcontainer);
        // A height of 0 with weight 1 gives the browser all the space left above the button.
        layout.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button saveButton = new Button(this);
        saveButton.setText(controller.getLocalization().getLanguage("dialog_ok"));
        saveButton.setOnClickListener(v -> saveToCurrentFolder());
        layout.addView(saveButton);
        setContentView(layout);

        // After a recreation the restored fragment is found here under its tag; arguments are only
        // set on a newly created one.
        fileBrowserView = (SaveToFileBrowserView) getSupportFragmentManager().findFragmentByTag(FILE_BROWSER_FRAGMENT_TAG);
        if (fileBrowserView == null) {
            fileBrowserView = new SaveToFileBrowserView();
            Bundle args = new Bundle();
            args.putInt(REFRESHABLE_PLUGIN_ID_PARAM, sourcePluginId);
            fileBrowserView.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.common_fragmentcontainer, fileBrowserView, FILE_BROWSER_FRAGMENT_TAG)
                    .commit();
        }
    }

    private void saveToCurrentFolder() {
        File folder = fileBrowserView.getCurrentFolder();
        // With no current folder the click does nothing and the screen stays open.
        if (folder == null) {
            return;
        }
        SourcePlugin sourcePlugin = Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(sourcePluginId);
        // For a missing plugin (for example id -1) or another config type, the folder is still
        // returned but not remembered.
        if (sourcePlugin != null && sourcePlugin.getConfig() instanceof MediaSourcePluginConfig) {
            MediaSourcePluginConfig config = (MediaSourcePluginConfig) sourcePlugin.getConfig();
            config.setLastSaveToLocation(folder.getPath());
            config.save();
        }
        Intent result = new Intent();
        result.putExtra(RESULT_OUTPUT_DIRECTORY, folder.getPath());
        // Copied from the incoming intent, false when the caller did not set it.
        result.putExtra(PARAM_BWS_FORCED, getIntent().getBooleanExtra(PARAM_BWS_FORCED, false));
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes up one folder first
        if (!fileBrowserView.onBackPressed()) {
            // Reached only when the browser returns false, meaning it did not consume the key.
            super.onBackPressed();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SAVE_TO_SCREEN_ID;
    }

    /**
     * The folder browser of this screen: only folders, starting from the last save location of
     * the source.
     */
    public static class SaveToFileBrowserView extends AndroidFileBrowserView {

        @Override
        protected AndroidFileBrowserViewController createFileBrowserViewController(Controller controller) {
            AndroidSaveToFileBrowserViewController c = new AndroidSaveToFileBrowserViewController(this, controller);
            // Reads the id the activity put into the arguments when it created this fragment.
            c.setSourcePluginId(getArguments().getInt(REFRESHABLE_PLUGIN_ID_PARAM));
            return c;
        }
    }
}
