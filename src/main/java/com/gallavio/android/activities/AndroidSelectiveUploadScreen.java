/*
 * Uses the shared fragment-container layout, hides its hint label until a hint arrives, and
 * inserts an indeterminate progress bar into the same parent. The plugin id from the intent
 * selects the source plugin, which builds AndroidSelectiveUploadScreenController together with the
 * controller's pending-upload repository. Lifecycle calls, the back key, Up and the upload item
 * are forwarded to that controller. The public update methods change the title, hint and progress
 * bar, and invalidate the menu so onPrepareOptionsMenu re-reads whether anything is selected.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.android.controller.AndroidSelectiveUploadScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadScreenController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.jazz.androidsync.R;

/**
 * Pick the items of a source (the plugin of the intent) to upload: hosts the selective upload
 * view of the source, which fills the menu and the title; the upload action uploads the selection.
 */
public class AndroidSelectiveUploadScreen extends ScreenBasicFragmentActivity implements SelectiveUploadScreen {

    private AndroidSelectiveUploadScreenController screenController;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actfragmentcontainer);
        // Stays hidden until updateUploadHint is given a non-null hint.
        findViewById(R.id.select_label_hint).setVisibility(View.GONE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Indeterminate and hidden until setVisibilityOfProgressBar(true); it is inserted at index
        // 0, so it comes first in the label's parent.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        ((android.view.ViewGroup) findViewById(R.id.select_label_hint).getParent()).addView(progressBar, 0);

        AndroidController controller = AppInitializer.i(this).getController();
        // The id defaults to 0 when absent, and the plugin found is cast to SourcePlugin.
        SourcePlugin sourcePlugin = (SourcePlugin) controller.getRefreshablePluginManager().getRefreshablePlugin(
                getIntent().getIntExtra(DisplayManager.REFRESHABLE_PLUGIN_ID_PARAM, 0));
        screenController = new AndroidSelectiveUploadScreenController(this, controller, sourcePlugin,
                controller.getPendingUploadRepository());
        screenController.initScreen(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller is given this activity on each resume.
        screenController.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        screenController.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is told after the activity's own teardown.
        screenController.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_selectiveupload_source_actionmode, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Upload shows once at least one item is selected.
        menu.findItem(R.id.menuid_selectiveupload_upload).setVisible(screenController.areSomeItemsFromScreenSelected());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it behaves exactly like the back key, which the
            // controller handles.
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.menuid_selectiveupload_upload) {
            screenController.uploadSelectedItems();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so whether the screen closes is up to the controller.
        screenController.onBackPressed();
    }

    /**
     * The selection changed: the view's menu shows or hides its actions.
     */
    public void updateActionBarActions() {
        // Invalidating makes Android call onPrepareOptionsMenu again, which re-checks the
        // selection for the upload item.
        supportInvalidateOptionsMenu();
    }

    /**
     * Entering or leaving the multiselect mode of the view changes the actions of its menu.
     */
    public void enableMultiselectMode(boolean enabled) {
        updateActionBarActions();
    }

    /**
     * The hint above the items: what a tap on them does in the current view (folders or items).
     */
    public void updateUploadHint(String hint) {
        TextView hintView = (TextView) findViewById(R.id.select_label_hint);
        hintView.setText(hint);
        // Only null hides the label; an empty string keeps it visible with no text.
        hintView.setVisibility(hint != null ? View.VISIBLE : View.GONE);
    }

    public void updateActionBarTitle(String title) {
        // A null title keeps the current one.
        if (title != null) {
            setTitle(title);
        }
    }

    @Override
    public SelectiveUploadScreenController getController() {
        return screenController;
    }

    @Override
    public void setVisibilityOfProgressBar(final boolean visible) {
        // Posted to the UI thread, so it may be called from any thread.
        runOnUiThread(() -> progressBar.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID;
    }
}
