/*
 * Extends the source settings row with permission handling, an optional reset button,
 * state-dependent text, icon and panel, and refresh driven by bus messages. The constructor sets
 * the icon and loads the toggle from scratch; the toggle is on only when the permission group is
 * granted and the config is enabled. It then registers for PimChangedMessage and RefreshMessage,
 * adds buttons and draws every view. Toggle changes pass through a permission request. When the
 * request returns false, the base behaviour runs and the views are redrawn; otherwise the toggle
 * is switched back off. After permissions are granted, initSettingsViewAfterPermissionsGranted
 * sets up the plugin, swaps it in, turns it on and saves.
 */
package com.gallavio.android.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ColorFilters;
import com.gallavio.android.activities.ResetActivity;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.source.AbstractDataManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PimChangedMessage;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncSource;
import com.gallavio.syncml.spds.SyncMLAnchor;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.jazz.androidsync.R;

abstract public class AndroidSourceSettingsViewAlternate extends AndroidSourceSettingsView implements BusMessageHandler {

    /**
     * Host activity, used for permission requests, UI-thread posting and starting activities.
     */
    protected Activity activity;

    /**
     * True only while onUpdateEnabledStatus turns the toggle back off, so the callback raised by
     * that setChecked(false) returns at once instead of requesting permissions again.
     */
    private boolean revertingToggle;

    public boolean runOnSeparateThread() {
        return true;
    }

    public AndroidSourceSettingsViewAlternate(final Activity context, int sourceId) {
        super(context, sourceId);
        this.activity = context;
        setIcon(AppInitializer.i(context).getCustomization().getSourceIcon(sourceId));
        // Setting the toggle here can fire the overridden onUpdateEnabledStatus, which uses
        // activity, so activity is assigned on the line above first.
        loadSettings(AppInitializer.i(context).getConfiguration(), true);
        Bus.getInstance().registerMessageHandler(PimChangedMessage.class, this);
        Bus.getInstance().registerMessageHandler(RefreshMessage.class, this);

        addButtons();
        updateAllViews();
    }

    protected void addButtons() {        // Add the "reset" button only if enabled in customization
        final AppInitializer appInitializer = AppInitializer.i(this.activity);
        if (appInitializer.getCustomization().enableResetCommand()) {

            // The button is looked up in this view's inflated layout, so that layout must contain
            // sourcebasicsettings_resetbtn whenever the customization enables reset.
            Button reset = (Button) findViewById(R.id.sourcebasicsettings_resetbtn);
            reset.setText(appInitializer.getLocalization().getLanguage("reset_open_activity"));
            reset.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {

                    // The host activity must also be a Screen for this cast. The display manager
                    // shows the no-connection text when offline, and ResetActivity starts only
                    // when a connection is reported.
                    if (appInitializer.getDisplayManager().isConnectionAvailableOrDisplayMessage((com.gallavio.client.ui.Screen) AndroidSourceSettingsViewAlternate.this.activity, appInitializer.getLocalization().getLanguage("no_connection_toast"))) {
                        Intent intent = new Intent(AndroidSourceSettingsViewAlternate.this.activity, ResetActivity.class);
                        // ResetActivity receives the plugin id under the "source_id" extra.
                        intent.putExtra("source_id", sourcePlugin.getId());
                        AndroidSourceSettingsViewAlternate.this.activity.startActivity(intent);
                    }
                }
            });

            reset.setVisibility(View.VISIBLE);
        }
    }

    protected abstract String getToastText();

    protected abstract String getSnackBarText();

    protected abstract String getPermissionGroup();

    /**
     * Each step reads getEnabled, so the views follow the toggle's current state, not the stored
     * config.
     */
    private void updateAllViews() {
        setTitle(sourcePlugin.getLabel());
        updateDescTextView();
        updateIcon();
        updateBottomLayout();
    }

    /*
     * Reveal the bottom buttons and manual sync layout based on
     * the state of the view
     */
    private void updateBottomLayout() {
        View layout = findViewById(R.id.detailsandbuttonscontainer);
        if (layout != null) {
            if (getEnabled()) {
                layout.setVisibility(VISIBLE);
            } else {
                layout.setVisibility(GONE);
            }
        }
    }

    protected abstract AbstractDataManager getDataManager(Activity activity);

    protected int getItemsCount() {
        try {
            // Any exception from the data manager becomes -1, so callers can tell a failed count
            // from a real zero.
            return getDataManager(activity).getAllCount();
        } catch (Exception e) {
            return -1;
        }
    }

    protected boolean isSourceInSync() {
        SyncSource source = sourcePlugin.getSyncSource();
        // Returns false when there is no sync source, when the anchor is not a SyncMLAnchor, or
        // when its last value is zero or negative.
        if (source == null) {
            return false;
        }
        SyncAnchor anchor = source.getSyncAnchor();
        if (anchor instanceof SyncMLAnchor) {
            return ((SyncMLAnchor)anchor).getLast() > 0;
        }
        return false;
    }


    private void updateIcon() {
        if (getEnabled()) {
            // Enabled sources get a highlight tint; passing null to setColorFilter removes it
            // again.
            ColorFilter pressed = ColorFilters.getColorFilter(getResources().getColor(R.color.source_icon_highlight));
            sourceIconView.setColorFilter(pressed);
        } else {
            sourceIconView.setColorFilter(null);
        }
    }

    private void updateDescTextView() {

        // Picks the enabled or disabled message for this plugin's tag; the ${PORTAL_URL}
        // placeholder is then filled with the address derived in the base constructor.
        String desc = getEnabled()?
                loc.getLanguageWithSource("source_sync_enabled", sourcePlugin.getTag()) :
                loc.getLanguageWithSource("source_sync_disabled", sourcePlugin.getTag());
        desc = StringUtil.replaceAll(desc, "${PORTAL_URL}", portalUrl);

        descTextView.setText(desc);
    }

    @Override
    public void receiveMessage(BusMessage message) {

        // Views are updated only through runOnUiThread, never directly from the thread that
        // delivers the message.
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                updateAllViews();
            }
        };

        // Only handle messages concerning this view's source
        if (message instanceof PimChangedMessage &&
                ((PimChangedMessage)message).getSource().getId() == sourcePlugin.getId()) {
            activity.runOnUiThread(updateRunnable);
        }

        if (message instanceof RefreshMessage) {
            RefreshMessage rm = (RefreshMessage)message;
            // A RefreshMessage without a plugin is ignored rather than compared by id.
            if (rm.getRefreshablePlugin() != null && rm.getRefreshablePlugin().getId() == sourcePlugin.getId()) {
                activity.runOnUiThread(updateRunnable);
            }
        }
    }

    @Override
    public void loadSettings(Configuration configuration, boolean fromScratch) {
        if (fromScratch) {
            // Without the permission group the toggle starts off whatever the config says. For
            // example, a stored true with a revoked permission shows off, and hasChanges then
            // returns true until the settings are saved.
            boolean enabled = Permissions.Check.from(getContext()).isGranted(getPermissionGroup()) ?
                    sourcePlugin.getConfig().getEnabled() :
                    false;
            setButtonCheckedStatus(enabled);
        }
    }

    public abstract void onRequestPermissionsResult(final int requestCode, @NonNull final int[] grantResults);

    protected abstract int getSourcePluginId();

    public void initSettingsViewAfterPermissionsGranted() {
        //get newly created plugin
        RefreshablePluginManager refreshablePluginManager = Controller.getInstance().getRefreshablePluginManager();
        // The plugin is created first and then fetched again, so sourcePlugin points at the new
        // instance before its config is saved below.
        refreshablePluginManager.setupSourcePlugin(getSourcePluginId());
        setSource(refreshablePluginManager.getSourcePlugin(getSourcePluginId()));

        //enable source
        setButtonCheckedStatus(true);
        saveSettings(AppInitializer.i(getContext()).getConfiguration());
    }

    @Override
    protected void onUpdateEnabledStatus(boolean isChecked) {
        if (revertingToggle) {
            return;
        }
        // A false return is taken as meaning the permissions are already held, so the base
        // save-and-sync path runs.
        if (!Permissions.Request.from(activity).request(getPermissionGroup())) {
            //we can sync only if we have the permissions
            super.onUpdateEnabledStatus(isChecked);
            updateAllViews();
        } else {
            // Any other outcome switches the toggle back to off, and the finally block clears the
            // guard even if setChecked throws.
            revertingToggle = true;
            try {
                setButtonCheckedStatus(false);
            } finally {
                revertingToggle = false;
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.vwsettingssourcedetailed;
    }

    protected void showSnackBar(@NonNull View coordinatorLayoutView, String permissionMessage) {
        // The long snackbar offers an action that opens this app's system settings page.
        Snackbar snackbar = Snackbar.make(coordinatorLayoutView,permissionMessage, Snackbar.LENGTH_LONG )
                .setAction(loc.getLanguage("permissions_snackbar_message_action"), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToSettings();
                    }
                });

        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        snackbarLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.darkGray2_translucent));

        // The message text view is found through the snackbar_text id from the Firebase UI auth
        // resource class.
        TextView textView = (TextView) snackbarLayout.findViewById(com.firebase.ui.auth.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.white));

        snackbar.show();
    }

    private void goToSettings() {
        // Opens this package's application details settings in a new task, then finishes the host
        // activity.
        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(myAppSettings);
        activity.finish();
    }
}
