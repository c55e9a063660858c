/*
 * Shows a global auto-upload switch and, while it is on, a list of folder buckets that each have
 * their own auto-upload switch. The configuration held by Controller is the single source of
 * truth: switch listeners write to it, and updateViews re-reads it to refresh the switch, the
 * description text, the list visibility, the bucket list and the adapter, in that order. Toggling
 * a bucket runs the watch folder controller's update on an io thread and shows a progress dialog
 * on the main thread until the update terminates. Resume and pause are forwarded to a
 * WatchFolderSelectionScreenController.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.WatchFolderSelectionScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.WatchFolderController;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.watchfolders.WatchFolderBucket;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * Screen containing a list of buckets, allowing users to enable autoupload for some of them.
 */
public class AndroidWatchfolderSelectionScreen extends ScreenBasicFragmentActivity implements Screen {

    /**
     * Log
     */
    private static final String TAG_LOG = "AndroidWatchfolderSelectionScreen";

    /**
     * Switch used to disable or enable automatic import items into Digital Life related to global
     */
    private SwitchCompat globalUploadSwitch;

    /**
     * Layout containing the watchfolders list
     */
    private View watchFolderContainer;

    /**
     * Domain controller for this screen
     */
    private WatchFolderSelectionScreenController screenController;

    /**
     * List view containing all buckets
     */
    private ListView watchfolderListView;

    /**
     * List of available buckets
     */
    private List<WatchFolderBucket> bucketEntries;

    /**
     * Handler for the loading dialog.
     */
    DialogManager.ProgressDialogHandler dialogHandler;

    /**
     * Watch folder controller
     */
    private WatchFolderController watchFolderController;

    /**
     * Description TextView of global upload swtich
     */
    private TextView globalUploadDescription;

    /**
     * TextView flagged when no additional folders will be displayed
     */
    private TextView noAdditionalFolderText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any lifecycle callback so that onResume and onPause always have a
        // controller to forward to.
        this.screenController = new WatchFolderSelectionScreenController();

        setContentView(R.layout.act_watchfolder_selection);

        // These lookups only work after setContentView, because they search the layout it
        // inflated.
        watchFolderContainer = findViewById(R.id.watchfolders_listview_container);
        watchfolderListView = findViewById(R.id.watchfolders_listview);
        globalUploadSwitch = findViewById(R.id.settings_autoupload_global_switch);
        globalUploadDescription = findViewById(R.id.settingsadvanced_lblautoupload);
        noAdditionalFolderText = findViewById(R.id.settings_autoupload_no_additional_folder);

        Controller controller = Controller.getInstance();

        watchFolderController = controller.getWatchFolderController();

        Localization localization = controller.getLocalization();

        setTitle(localization.getLanguage("autoupload_from_title"));

        // Attached before the first updateViews, so the initial setChecked fires this listener
        // when the configured value differs from the layout's default; it then writes back the
        // same value and runs updateViews once more.
        globalUploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new value is stored first, because updateViews reads every state from the
                // configuration rather than from the switch.
                Controller.getInstance().getConfiguration().setAutomaticImportItemsIntoDigitalLife(isChecked);
                updateViews();
            }
        });

        // Shows the up arrow, whose android.R.id.home click is turned into a back press in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Called before the first updateViews, so the first read of getAllWatchFolderBuckets comes
        // after this refresh request.
        watchFolderController.updateBucketEntries();

        updateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenController.screenResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        screenController.screenPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow behaves like the back key; any other item goes to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * change all dependent view visibilities based on current state of the switch
     */
    private void updateViews() {
        // updateBucketEntries must run before updateAdapter, because the adapter is built from the
        // bucketEntries field it sets.
        updateGlobalUploadSwitch();
        updateGlobalUploadDescription();
        updateListViewVisibility();
        updateBucketEntries();
        updateAdapter();
    }

    private void updateListViewVisibility() {
        boolean isOn = Controller.getInstance().getConfiguration().isAutomaticImportItemsIntoDigitalLife();
        // GONE removes the container from layout, so the bucket list takes no space while global
        // auto-upload is off.
        watchFolderContainer.setVisibility(isOn ? View.VISIBLE : View.GONE);
    }

    private void updateGlobalUploadDescription() {
        Customization customization = Controller.getInstance().getCustomization();
        Localization localization = Controller.getInstance().getLocalization();

        // The portal URL is split into protocol and address, and only the address replaces
        // ${PORTAL_URL} in the localized text.
        String portalURL = customization.getPortalURL();

        String protocol = StringUtil.getProtocolFromUrl(portalURL);

        String portalAddress = StringUtil.extractAddressFromUrl(portalURL, protocol);

        // The on and off texts differ, but both get the same portal address substituted.
        if (Controller.getInstance().getConfiguration().isAutomaticImportItemsIntoDigitalLife()) {
            String text = localization.getLanguage("settings_lblautouploadtext_on");
            globalUploadDescription.setText(StringUtil.replaceAll(text, "${PORTAL_URL}", portalAddress));
        } else {
            String text = localization.getLanguage("settings_lblautouploadtext_off");
            globalUploadDescription.setText(StringUtil.replaceAll(text, "${PORTAL_URL}", portalAddress));
        }
    }

    /**
     * update global upload switch according to the current configuration
     */
    private void updateGlobalUploadSwitch() {
        // Setting the same value the switch already has does not fire its listener, so calling
        // this from the listener does not loop.
        globalUploadSwitch.setChecked(Controller.getInstance().getConfiguration().isAutomaticImportItemsIntoDigitalLife());
    }

    /**
     * fetch the most recent bucket entries
     */
    private void updateBucketEntries() {
        bucketEntries = Controller.getInstance().getWatchFolderController().getAllWatchFolderBuckets();

        // The hint is shown only for an empty list: 0 buckets gives VISIBLE, while 3 buckets gives
        // GONE.
        int visibility = (bucketEntries.size() == 0) ? View.VISIBLE : View.GONE;
        noAdditionalFolderText.setVisibility(visibility);
    }

    /**
     * Set a BucketAdapter to the list view in order to update data
     */
    private void updateAdapter() {
        // A new adapter is built on each call, so the list always reflects the entries fetched
        // just before.
        watchfolderListView.setAdapter(new BucketAdapter(this, bucketEntries));
    }

    /**
     * Custom ArrayAdapter displaying the bucket name and a switch
     */
    private class BucketAdapter extends ArrayAdapter<WatchFolderBucket> {

        public BucketAdapter(Context context, List<WatchFolderBucket> buckets) {
            // The resource id 0 is never used for inflation, because getView inflates
            // lay_watchfolder_bucket itself.
            super(context, 0, buckets);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as is; only a new row is inflated.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.lay_watchfolder_bucket, null);
            }

            // Rows are recycled, so every value below must be set again for this position.
            final WatchFolderBucket item = getItem(position);

            TextView bucketName = convertView.findViewById(R.id.lay_watchfolder_buckets_name);
            CompoundButton bucketSwitch = convertView.findViewById(R.id.lay_watchfolder_buckets_switch);

            bucketName.setText(item.getName());

            // The old listener is removed before setChecked; otherwise, on a recycled row,
            // restoring the state would fire the previous bucket's listener and change auto-upload
            // for the wrong bucket.
            bucketSwitch.setOnCheckedChangeListener(null);
            // Checked when the configuration's auto-upload bucket id collection contains this
            // bucket's id.
            bucketSwitch.setChecked(Controller.getInstance().getConfiguration().getAutoUploadBucketIDs().contains(item.getId()));
            bucketSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // doOnSubscribe runs on the subscribing thread, which is the main thread of
                    // this click. doOnTerminate follows observeOn, so it also runs on the main
                    // thread. The dialog is therefore shown and hidden on the UI thread. Errors
                    // are only logged.
                    watchFolderController
                            .setAutoUploadForBucketEnabled(item.getId(), isChecked)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(disposable -> showLoadingView())
                            .doOnTerminate(() -> hideLoadingView())
                            .subscribe(() -> { },
                                    throwable -> Log.error(TAG_LOG, "Cannot update auto upload for bucket", throwable));
                }
            });

            return convertView;
        }
    }

    /**
     * The handler is kept in dialogHandler so that hideLoadingView can dismiss this dialog later;
     * each call replaces the previous handler.
     */
    private void showLoadingView() {
        DialogManager.ProgressDialogConfig config = new DialogManager.ProgressDialogConfig();
        config.indeterminate = true;
        config.message = Controller.getInstance().getLocalization().getLanguage("loading_string");
        dialogHandler = PlatformFactory.getDialogManager().showProgressDialog(this, config);
    }

    private void hideLoadingView() {
        // dialogHandler stays null until showLoadingView has run once.
        if (dialogHandler != null) {
            dialogHandler.dismiss();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        // Identifies this screen to the Controller through the Screen interface.
        return Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }
}
