/*
 * Shows the items filtered by one label and turns the label's menu actions into calls on a
 * SourceLabelFilteredViewController. onCreate loads theLabel from the controller's labels by
 * labelFilter, and each action builds a new Label carrying the filter id for the view controller.
 * Adding items is a two-step exchange: launchPickItemActivity starts AndroidPickItemsFromSource
 * with a request code, and onActivityResult hands the returned ids to addToLabel. The menu built
 * in onCreateOptionsMenu is kept in a field, so that prepare, resume and destroy can move the
 * multiselect action between the overflow and the action bar.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.view.LabelsMenuProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ShareAbilityManager;
import com.gallavio.client.controller.SourceLabelFilteredViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.LabelsSharingReporter;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.client.ui.view.LabelsAnalyticsReporterView;
import com.gallavio.platform.PlatformFactory;
import com.jazz.androidsync.R;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class AndroidEditableLabelView extends AndroidSourceFilteredView implements LabelActionsView, LabelsAnalyticsReporterView {

    /**
     * These request codes tell results apart in onActivityResult, which in this class acts only on
     * REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO.
     */
    protected static final int REQUEST_CODE_PICK_FROM_SOURCE = 2;
    protected static final int REQUEST_CODE_PICK_FROM_SOURCE_TO_COVER = 3;
    private static final int REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO = 4;

    /**
     * Loaded in onCreate and reloaded in reloadOptionsMenu. removeLabel and promptLabelName read
     * its name, and launchPickItemActivity reads its id, so those need it non-null.
     */
    protected Label theLabel = null;

    protected ExternalServices externalServices;

    private static final String TAG_LOG = AndroidEditableLabelView.class.getSimpleName();
    /**
     * Replaced with a new provider each time onCreateOptionsMenu runs, so it always holds the
     * theLabel and share flag of the latest menu build.
     */
    LabelsMenuProvider labelsMenuProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // labelFilter is unboxed with longValue, so it must be non-null by the time super.onCreate
        // returns.
        theLabel = controller.getLabels().getLabel(labelFilter.longValue());
        externalServices = Controller.getInstance().getExternalServices();
    }

    /**
     * Stays null until onCreateOptionsMenu first runs, which is why every use of it checks for
     * null.
     */
    private Menu menu = null;

    @Override
    protected SourceLabelFilteredViewController createViewController() {
        return new SourceLabelFilteredViewController(controller, this, refreshablePlugin, labelFilter);
    }

    @Override
    protected SourceLabelFilteredViewController getViewController() {
        return (SourceLabelFilteredViewController)super.getViewController();
    }

    // region methods related to menu options
    protected void removeLabel() {
        // The Label passed is a fresh object with the filter id and the name currently cached in
        // theLabel, not theLabel itself.
        getViewController().removeLabel(new Label(labelFilter.longValue(), theLabel.getName()));
    }

    protected void renameLabel(String newName) {
        // An empty name entered in the dialog is ignored. A null name would throw, because isEmpty
        // is called on it directly.
        if (!newName.isEmpty()) {
            getViewController().renameLabel(new Label(labelFilter.longValue(), newName));
        }
    }

    protected void addToLabel(long[] pickedItems) {
        // The picker returns a primitive long array, which is converted with
        // AndroidUtils.convertLongArray before it reaches the view controller. The target Label
        // carries only the id.
        getViewController().addToLabel(AndroidUtils.convertLongArray(pickedItems), new Label(labelFilter.longValue(), null), false);
    }

    protected void labelSharingRemove() {
        getViewController().removeShareLabel(new Label(labelFilter.longValue(), null));
    }

    protected void getLinkSelected() {
        getViewController().getLink(new Label(labelFilter.longValue(), null));
    }

    protected void shareLink() {
        getViewController().shareLink(new Label(labelFilter.longValue(), null));
    }

    public void playMontage() {
        getViewController().playLabelMontage(new Label(labelFilter.longValue(), null));
    }

    private void openMembersScreen() {
        Map<String,Object> params = new Hashtable<String,Object>();
        params.put("EXTRA_LABEL_ID", labelFilter);
        Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID, params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every handled id returns true to consume the selection. Any other id falls through to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.menu_label_delete:
                removeLabel();
                return true;
            case R.id.menu_label_rename:
                // The rename dialog is prefilled from theLabel's name, not from the argument.
                promptLabelName(null);
                return true;
            case R.id.menu_label_addto:
                launchPickItemActivity(null, LabelActionsView.LaunchPickItemOptions.ADDTO);
                return true;
            case R.id.menu_label_remove_share:
                labelSharingRemove();
                return true;
            case R.id.menu_label_get_link:
                getLinkSelected();
                return true;
            case R.id.menu_label_share_via:
                shareLink();
                return true;
            case R.id.menu_label_play_montage:
                playMontage();
                return true;
            case R.id.menu_label_view_members:
                openMembersScreen();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // endregion



    //region Launching the pick item activity
    public void launchPickItemActivity(Label suggestedName, LaunchPickItemOptions options) {
        // Without a network nothing is launched, and this method gives no feedback.
        if (hasNetwork()) {
            // For an option other than ADDTO or SETCOVER, no config extra is added and the picker
            // starts with request code 0.
            int requestCode = 0;
            Intent pickItemsActivityIntent = new Intent(this, AndroidPickItemsFromSource.class);
            // The picker gets the same plugin id as this view, so it lists items from the same
            // source.
            pickItemsActivityIntent.putExtra(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, refreshablePlugin.getId());
            AndroidPickItemsFromSource.Config config;

            switch(options){
                case ADDTO:{
                    requestCode = REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO;
                    config = new AndroidPickItemsFromSource.Config();
                    config.doneActionMessage = controller.getLocalization().getLanguage("menu_pick_item_from_source_done_for_labels");
                    pickItemsActivityIntent.putExtra(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
                    break;
                }
                case SETCOVER:{
                    requestCode = REQUEST_CODE_PICK_FROM_SOURCE_TO_COVER;
                    String activityTitle = controller.getLocalization().getLanguage("label_picker_title_setcover");
                    config = new AndroidPickItemsFromSource.Config();
                    config.doneActionMessage = controller.getLocalization().getLanguage("menu_pick_item_from_source_done_for_label_cover");
                    // For a cover, the picker allows one item only. The page title ignores its
                    // argument and always returns the localized set-cover title.
                    config.isSingleItem = true;
                    config.pageTitleSupplier = (NCItems) -> activityTitle;
                    config.labelFilter = theLabel.getId();
                    pickItemsActivityIntent.putExtra(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
                    break;
                }
            }
            // startActivityForResult makes the picker's result return through onActivityResult
            // with the chosen request code.
            startActivityForResult(pickItemsActivityIntent, requestCode);
        }
    }
    //endregion

    //region Receiving results from the pick item activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO){
                // On RESULT_OK the intent is expected to carry extras. A null intent or a null
                // bundle would throw here.
                Bundle b = data.getExtras();
                long[] pickedItems = b.getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS);
                addToLabel(pickedItems);
            }
        }
    }
    //endregion

    public void promptLabelName(Label suggestedName) {
        final Localization localization = controller.getLocalization();
        if (hasNetwork()) {
            // The entered text goes to renameLabel through the OK callback. Cancel has no
            // callback, so the label is left unchanged. The title is localized with the plugin's
            // tag.
            PlatformFactory.getDialogManager().showEditTextDialog((Screen) this,
                    localization.getLanguageWithSource("add_to_label_picker_add_label_dialog_title", refreshablePlugin.getTag()),
                    theLabel.getName(),
                    false,
                    localization.getLanguage("dialog_ok"),
                    (newName) -> renameLabel(newName),
                    localization.getLanguage("dialog_cancel"),
                    null);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        this.menu = menu;
        // Share availability is recomputed on every menu build from the plugin id and the external
        // services. The provider gets it together with the label and the view controller.
        boolean isShareAvailable = ShareAbilityManager.isShareAvailable(refreshablePlugin.getId(), externalServices, false);
        labelsMenuProvider = new LabelsMenuProvider(this, theLabel, getViewController(), isShareAvailable);
        labelsMenuProvider.inflateActivityMenu(menu, theLabel);
        return true;
    }

    @Override
    public void reloadOptionsMenu() {
        super.reloadOptionsMenu();
        theLabel = controller.getLabels().getLabel(labelFilter.longValue());
        // invalidateOptionsMenu makes Android rebuild the menu. onCreateOptionsMenu then creates a
        // new provider from the refreshed theLabel.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each time the menu is prepared, the multiselect action is pushed into the overflow.
        putSelectItemsMenuActionInsideMenu();
        return true;
    }

    private void putSelectItemsMenuActionInsideMenu() {
        changeShowAsActionForSelectItems(MenuItem.SHOW_AS_ACTION_NEVER);
    }
    private void resetSelectItemsMenuAction() {
        changeShowAsActionForSelectItems(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Does nothing if the menu has not been built yet, or if it has no multiselect item.
     */
    private void changeShowAsActionForSelectItems(int showAsAction) {
        if(menu != null) {
            MenuItem item = menu.findItem(R.id.menuid_enter_multiselect);
            if(item != null) {
                item.setShowAsAction(showAsAction);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(menu != null){
            putSelectItemsMenuActionInsideMenu();
        }

        // If it is launched from push notification and the notification requires to open the members screen
        Intent intent = getIntent();
        // The extra is removed and the intent's extras are replaced, so a later onResume of the
        // same activity does not open the members screen a second time.
        if (intent.hasExtra("EXTRA_LABEL_NOTIFICATION_TYPE")) {
            if(intent.getStringExtra("EXTRA_LABEL_NOTIFICATION_TYPE").equals("USER_NOTIFICATION_TYPE")) {
                final Bundle extras = intent.getExtras();
                extras.remove("EXTRA_LABEL_NOTIFICATION_TYPE");
                intent.replaceExtras(extras);
                openMembersScreen();
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(menu != null){
            // Restores the multiselect action to show-if-room as the activity goes away.
            resetSelectItemsMenuAction();
        }
    }

    public void reportAnalytics(String action, HashMap<String, String> parameter) {
        // Forwards to LabelsSharingReporter, tagged with this class's simple name.
        LabelsSharingReporter.reportAnalytics(action, parameter, TAG_LOG);
    }
}
