/*
 * A picker activity where the user chooses an existing label or names a new one for a source
 * plugin, then returns the choice to the caller. The plugin id from the intent extras picks the
 * source plugin, which sets the hint text, the menu title and the dialog wording. A LabelsFragment
 * lists the labels, and a selection ends the activity with RESULT_LABEL_SELECTED. The add menu
 * opens a text dialog whose input AddLabelDialogOption checks before it ends with
 * RESULT_CREATE_NEW_LABEL. Both results carry back the caller's items, forced flag and plugin id.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.LabelPickerCallback;
import com.gallavio.client.ui.LabelPickerScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.InputFilters;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

public class AndroidLabelPickerScreen extends ScreenBasicFragmentActivity
        implements LabelPickerCallback, LabelPickerScreen {

    private static final String TAG_LOG = AndroidLabelPickerScreen.class.getSimpleName();

    private LabelsFragment labelFragment;

    /**
     * Prefilled text for the new-label dialog; an empty string when the caller gave none.
     */
    private String defaultAlbumName;

    private Localization localization;

    private AndroidDisplayManager displayManager;

    /**
     * Set at the end of onCreate and used by hasNetwork as the screen that shows the no-connection
     * message.
     */
    private Screen screen;

    private SourcePlugin sourcePlugin;

    private TextView mSelectLabelHint;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Trace the activity creation
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        Bundle extras = getIntent().getExtras();

        // Check if there is the plugin id among the parameters
        if (!extras.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Log.error(TAG_LOG, "Source plugin id param not found");
            finish();
        }

        // Check if there is a default album name among the parameters
        defaultAlbumName = extras.getString("PARAM_DEFAULT_ALBUM_NAME", "");

        // Get references to Application objects
        AppInitializer applicationContext = AppInitializer.i(getApplicationContext());

        localization = applicationContext.getLocalization();
        displayManager = applicationContext.getDisplayManager();

        // Bundle.getInt returns 0 when the key is absent.
        int pluginId = extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        // May be null, and calculateCorrectHint hides the hint in that case.
        sourcePlugin = applicationContext.getRefreshablePluginManager().getSourcePlugin(pluginId);

        // Set the content view
        setContentView(R.layout.actfragmentcontainer);

        mSelectLabelHint = (TextView) findViewById(R.id.select_label_hint);
        // Runs after the plugin is resolved and the hint view found, since it needs both.
        calculateCorrectHint();

        showLabelFragment(pluginId);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(localization.getLanguage("add_to_label_picker_screen_title"));

        screen = this;
    }

    private void calculateCorrectHint() {

        if (sourcePlugin == null) {
            mSelectLabelHint.setVisibility(View.GONE);
            return;
        }

        // For example, a plugin with label type "music" shows the playlist hint, while an unlisted
        // type keeps the layout's own text.
        switch (sourcePlugin.getLabelType()) {
            case "gallery":
                mSelectLabelHint.setText(R.string.select_album_hint);
                break;

            case "music":
                mSelectLabelHint.setText(R.string.select_playlist_hint);
                break;

            case "docs":
                mSelectLabelHint.setText(R.string.select_set_hint);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the fragment reference, and AddLabelDialogOption skips its duplicate check while
        // this is null.
        labelFragment = null;
    }

    private void showLabelFragment(int pluginId) {
        Bundle arguments = new Bundle();
        arguments.putInt("REFRESHABLE_PLUGIN_ID_PARAM", pluginId);

        // Only labels of DEFAULT origin are listed, plus joined collaborative labels because of
        // the flag below.
        String[] origins = new String[1];
        origins[0] = Labels.Origin.DEFAULT.toString();
        arguments.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", origins);
        arguments.putBoolean("EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE", true);
        arguments.putBoolean("EXTRA_IS_LABEL_PICKER", true);
        arguments.putString("EXTRA_LABELS_PROVIDER_TYPE", "PROVIDER_LABELS_LIST_NO_MENU");
        // The excluded label id is passed on only when the caller supplied one.
        if (getIntent().getExtras().containsKey("EXTRA_EXCLUDED_LABEL_ID")) {
            arguments.putLong("EXTRA_EXCLUDED_LABEL_ID", getIntent().getExtras().getLong("EXTRA_EXCLUDED_LABEL_ID"));
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // If the container already holds a LabelsFragment, for example after recreation, it is
        // reused and the arguments built above go unused.
        if (fragmentManager.findFragmentById(R.id.common_fragmentcontainer) instanceof LabelsFragment) {
            labelFragment = (LabelsFragment) fragmentManager.findFragmentById(R.id.common_fragmentcontainer);
            return;
        }

        labelFragment = new LabelsFragment();
        labelFragment.setArguments(arguments);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.common_fragmentcontainer, labelFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onLabelSelected(Label label) {
        // Without a connection the selection is ignored and the picker stays open; hasNetwork
        // already showed the message.
        if (!hasNetwork()) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("RESULT_LABEL_SELECTED", label);
        Intent callingIntent = getIntent();
        // Each extra is copied only when the caller sent it, so the caller gets back exactly what
        // it passed. The 0 default for the plugin id is never used because of the hasExtra check.
        if (callingIntent.hasExtra("PARAM_ITEMS_TO_ADD")) {
            intent.putStringArrayListExtra("PARAM_ITEMS_TO_ADD",
                    callingIntent.getStringArrayListExtra("PARAM_ITEMS_TO_ADD"));
        }

        if (callingIntent.hasExtra("PARAM_BWS_FORCED")) {
            intent.putExtra("PARAM_BWS_FORCED",
                    callingIntent.getBooleanExtra("PARAM_BWS_FORCED", false));
        }

        if (callingIntent.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
            intent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM",
                    callingIntent.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0));
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Builds the same forwarded result as onLabelSelected, but returns the new label name instead
     * of a Label.
     */
    private void onCreateNewLabel(String name) {
        Intent intent = new Intent();
        intent.putExtra("RESULT_CREATE_NEW_LABEL", name);
        Intent callingIntent = getIntent();
        if (callingIntent.hasExtra("PARAM_ITEMS_TO_ADD")) {
            intent.putStringArrayListExtra("PARAM_ITEMS_TO_ADD",
                    callingIntent.getStringArrayListExtra("PARAM_ITEMS_TO_ADD"));
        }

        if (callingIntent.hasExtra("PARAM_BWS_FORCED")) {
            intent.putExtra("PARAM_BWS_FORCED",
                    callingIntent.getBooleanExtra("PARAM_BWS_FORCED", false));
        }

        if (callingIntent.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
            intent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM",
                    callingIntent.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0));
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                finish();
                return true;

            case R.id.menuid_addlabel:
                promptLabelName();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_labelpicker, menu);

        final MenuItem addOption = menu.findItem(R.id.menuid_addlabel);
        if (addOption != null) {
            // The menu item uses a TextView action view, which does not dispatch clicks to
            // onOptionsItemSelected by itself, so the listener forwards them.
            TextView button = (TextView) MenuItemCompat.getActionView(addOption);
            button.setText(getAddLabelMenuItemTitle());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(addOption);
                }
            });
        }
        return true;
    }

    protected String getAddLabelMenuItemTitle() {
        // The button title is localized with the plugin's tag, so sourcePlugin must be non-null
        // when the menu is built.
        return Controller.getInstance().getLocalization().getLanguageWithSource(
                "add_to_label_picker_add_label_button",
                sourcePlugin.getTag());
    }

    private void promptLabelName() {
        if (!hasNetwork()) {
            return;
        }

        // Opens a single-line dialog prefilled with defaultAlbumName and an emoji filter. OK runs
        // AddLabelDialogOption with the typed name, and Cancel has no callback.
        PlatformFactory.getDialogManager().showEditTextDialog((Screen) this,
                localization.getLanguageWithSource("add_to_label_picker_add_label_dialog_title",
                        sourcePlugin.getTag()),
                defaultAlbumName,
                false, // multiline
                localization.getLanguage("dialog_ok"),
                name -> new AddLabelDialogOption(name, this).run(),
                localization.getLanguage("dialog_cancel"),
                (DialogManager.EditTextCallback) null,
                new InputFilter[] { InputFilters.EMOJI_FILTER });
    }

    /**
     * Checks a typed label name and, only when it passes every check, returns it to the caller
     * through onCreateNewLabel.
     */
    private class AddLabelDialogOption implements Runnable {

        private String labelname;
        private Screen screen;

        public AddLabelDialogOption(String name, Screen screen) {
            labelname = name;
            this.screen = screen;
        }

        @Override
        public void run() {
            // The network is checked again on confirm because the connection may have dropped
            // while the dialog was open.
            if (!hasNetwork()) return;

            String error = null;

            // Is this a null string?
            if (labelname == null) {
                return;
            }

            // Is this a valid album name?
            labelname = labelname.trim();
            // Trimming comes first, so "  Trip " becomes "Trip", while "   " becomes empty and
            // shows the empty-name message.
            if (StringUtil.isNullOrEmpty(labelname)) {
                error = localization.getLanguageWithSource(
                        "add_to_label_picker_add_label_empty_name",
                        sourcePlugin.getTag());
                displayManager.showMessage(screen, error);
                return;
            }

            // The duplicate check compares against the names the fragment shows, and an existing
            // name shows a message instead of returning.
            if (labelFragment != null && labelFragment.isLabelNameThere(labelname)) {
                error = localization.getLanguageWithSource(
                        "add_to_label_picker_add_label_already_exists",
                        sourcePlugin.getTag());
                displayManager.showMessage(screen, error);
                return;
            }

            // Return the new label name to the caller
            onCreateNewLabel(labelname);
        }
    };

    public boolean hasNetwork() {
        // Returns true when a connection is available; otherwise shows the localized
        // no_connection_toast text on screen and returns false.
        return displayManager.isConnectionAvailableOrDisplayMessage(
                screen, localization.getLanguage("no_connection_toast"));
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LABEL_PICKER_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }
}
