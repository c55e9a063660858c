/*
 * A settings tab with roaming, logging, analytics, an optional bandwidth saver and an auto-upload
 * summary; a SyncSettingsScreenController reads and sets these values through the
 * SyncSettingsScreen methods. initialize must run before anything else: it creates the controller,
 * inflates and wires the advanced layout, attaches it, fills the auto-upload row and only then
 * initializes the controller. Toggles map to ints: the log toggle to TRACE or INFO, roaming to 1
 * or 2, analytics to 1 or 0. Saving is delegated to the controller, and hasChanges combines the
 * controller's answer with the bandwidth saver view's.
 */
package com.gallavio.android.activities.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ColorFilters;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SyncSettingsScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.SettingsUIItem;
import com.gallavio.client.ui.SyncSettingsScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

/**
 * Manages sync settings.
 *
 * It shows the roaming, logging, analytics, bandwidth saver and automatic
 * upload settings.
 */
public class AndroidSyncSettingsTab extends AndroidSettingsTab implements SyncSettingsScreen {

    private LinearLayout advancedContainer;
    private CompoundButton roamingBtn;
    private CompoundButton logBtn;
    private Button sendLogBtn;
    private AndroidDisplayManager displayManager;
    private LinearLayout settingsContainer;
    private LinearLayout roamingSection;
    private LinearLayout logSection;
    private CompoundButton analyticsBtn;
    private LinearLayout analyticsSection;
    private TextView analyticsTextView;
    
    private TextView autoUploadTextView;
    

    /**
     * Created in initialize; every method that uses it requires initialize to have run first.
     */
    private SyncSettingsScreenController screenController;

    /**
     * Non-null only between createBandwidthSaverSetting and removeAllItems; the getters fall back
     * to defaults while it is null.
     */
    private BandwidthSaverSettingView bandwidthSaverView;

    public AndroidSyncSettingsTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(boolean fromScratch, Activity activity) {
        super.initialize(getContext());
        screenController = new SyncSettingsScreenController(controller, this, fromScratch, activity);

        advancedContainer = new LinearLayout(getContext());
        advancedContainer.setOrientation(LinearLayout.VERTICAL);
        advancedContainer.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        displayManager =  AppInitializer.i(getContext()).getDisplayManager();

        // The inflated layout must hold every id read in initRoamingLoggingAndAnalyticsElements,
        // since most lookups there are used without null checks.
        View roamingLogSection = View.inflate(getContext(), R.layout.actsettingsadvanced, null);

        // The bandwidth saver view is placed only if createBandwidthSaverSetting has already run
        // by this point.
        initRoamingLoggingAndAnalyticsElements(roamingLogSection);
        advancedContainer.addView(roamingLogSection);

        addView(advancedContainer);
        
        // Runs after addView because it finds its views through this tab's own hierarchy.
        updateAutouploadSection();
        
        // Runs last, when every button field that the controller may set or read through this
        // screen already exists.
        screenController.initializate();
        
    }

    /**
     * {@inheritDoc}
     */
    public void saveSettings(SaveSettingsCallback callback) {
        screenController.saveSettings();
        // Reports success to the callback right after delegating, without waiting on any result.
        callback.saveSettingsResult(true);
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasChanges() {
        boolean changed = false;

        changed = screenController.hasChanges();
        if (bandwidthSaverView != null) {
            // Either source of change makes the whole tab count as changed.
            changed |= bandwidthSaverView.hasChanges();
        }
        return changed;
    }

    public SettingsUIItem createBandwidthSaverSetting(boolean fromScratch) {
        bandwidthSaverView  = new BandwidthSaverSettingView(getContext());
        // Loads from the inherited configuration; fromScratch is passed through unchanged.
        bandwidthSaverView.loadSettings(configuration, fromScratch);
        return bandwidthSaverView;
    }

    public void removeAllItems() {
        bandwidthSaverView = null;
    }

    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SETTINGS_SCREEN_ID;
    }

    public int getBandwidthSaverStatus() {
        if (bandwidthSaverView != null) {
            return  bandwidthSaverView.getBandwidthSaverStatus();
        } else {
            return 0;
        }
    }

    public boolean getBandwidthSaverLargeItemCheckBoxStatus() {
        if (bandwidthSaverView != null) {
            return  bandwidthSaverView.getBandwidthSaverLargeItemCheckBoxStatus();
        } else {
            return true;
        }
    }

    public void setViewLogLevel(int logLevel) {
        // Any level above INFO checks the toggle, and reading back yields only TRACE or INFO, so
        // other levels are not returned as they were set.
        boolean value = logLevel > Log.INFO;
        logBtn.setChecked(value);
    }

    public int getViewLogLevel() {
        return logBtn.isChecked() ? Log.TRACE : Log.INFO;
    }

    public void setRoamingMode(int roamingMode) {
        // Only 1 turns roaming on, and the getter returns 1 or 2, so a 0 set here reads back as 2.
        boolean value = roamingMode == 1;
        roamingBtn.setChecked(value);
    }

    public int getRoamingStatus() {
        return roamingBtn.isChecked() ? 1 : 2;
    }

    public int getMonitorStatus() {
        return analyticsBtn.isChecked() ? 1 :
                0;
    }

    public void setMonitorStatus(int status) {
        // Only 1 checks analytics; the getter returns 1 or 0.
        boolean value = status == 1;
        analyticsBtn.setChecked(value);
    }

    public void updateAutouploadSection() {
        autoUploadTextView = (TextView) findViewById(R.id.settingsadvanced_uploadstatus_txt);

        Configuration conf = Controller.getInstance().getConfiguration();

        boolean automaticImport = conf.isAutomaticImportItemsIntoDigitalLife();

        Localization localization = Controller.getInstance().getLocalization();

        if(automaticImport) {
            // The number of auto-upload bucket ids fills the enabled label; for example, three ids
            // give the message with the number 3.
            int size = conf.getAutoUploadBucketIDs().size();
            String label = localization.getLanguageWithNumber("settingsadvanced_automatic_import_enabled", size);
            autoUploadTextView.setText(label);
            
        } else {
            String label = localization.getLanguage("settingsadvanced_automatic_import_disabled");
            autoUploadTextView.setText(label);
        }


        ColorFilter filter = ColorFilters.getColorFilter(getResources().getColor(R.color.accent));

        // The row container and the optional icon share this listener, which asks the controller
        // to show the auto-upload view.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                screenController.showAutoUploadView();
                
            }
        };

        findViewById(R.id.settingsadvanced_upload_container)
                .setOnClickListener(clickListener);

        ImageView img = (ImageView)findViewById(R.id.img_upload_settings);
        if (img != null) {
            img.setColorFilter(filter);
            img.setOnClickListener(clickListener);
        }
    }
    
    /**
     * Initializate the roaming, logging and analytics UI elements.
     *
     * @param view the containing view.
     */
    private void initRoamingLoggingAndAnalyticsElements(View view) {
        settingsContainer = (LinearLayout)view.findViewById(R.id.settingsadvanced_layMainPanel);
        // Gets the log UI elements
        logSection = (LinearLayout)view.findViewById(R.id.settingsadvanced_laylog);
        logBtn = (CompoundButton)view.findViewById(R.id.settingsadvanced_tglloglevel);

        sendLogBtn = (Button)view.findViewById(R.id.settingsadvanced_btnsendlog);
        sendLogBtn.setOnClickListener(new SendLogListener());

        // Gets the roaming UI elements
        String portalUrl = StringUtil.extractAddressFromUrl(customization.getPortalURL(), StringUtil.getProtocolFromUrl(customization.getPortalURL()));

        roamingSection = (LinearLayout)view.findViewById(R.id.settingsadvanced_layroaming);
        roamingBtn = (CompoundButton)view.findViewById(R.id.settingsadvanced_btnroaming);

        TextView txtView = (TextView)view.findViewById(R.id.settingsadvanced_lblroaming);
        if (txtView != null) {
            String roamText = localization.getLanguage("settings_lblroamingtext");
            roamText = StringUtil.replaceAll(roamText, "${PORTAL_URL}", portalUrl);
            txtView.setText(roamText);
        }

        analyticsSection = (LinearLayout)view.findViewById(R.id.settingsadvanced_layanalytics);
        analyticsTextView = (TextView) view.findViewById(R.id.settingsadvanced_lblanalytics);
        analyticsBtn = (CompoundButton)view.findViewById(R.id.settingsadvanced_btnanalytics);
        String analyticsDescText = localization.getLanguage("settings_spianalytics_desc");
        analyticsDescText = StringUtil.replaceAll(analyticsDescText,"${PORTAL_URL}", portalUrl);
        analyticsTextView.setText(analyticsDescText);

        if (bandwidthSaverView != null) {
            FrameLayout bandwidthView = (FrameLayout) view
                    .findViewById(R.id.settingsadvanced_bandwidth_placeholder);
            bandwidthView.addView(bandwidthSaverView);
        }

        View debugTool = view.findViewById(R.id.settingsadvanced_lbllogleveltitle);
        // Made clickable so the title receives the touches counted by DebugToolEasterEgg.
        debugTool.setClickable(true);
        debugTool.setOnTouchListener(new DebugToolEasterEgg());
    }

    private class SendLogListener implements OnClickListener {
        public void onClick(View src) {
            // The log is sent only when a connection is available; otherwise the display manager
            // shows the no-connection text.
            if (displayManager.isConnectionAvailableOrDisplayMessage(localization.getLanguage("no_connection_toast"))) {
                screenController.sendLog();
            }
        }
    }

    private class DebugToolEasterEgg implements OnTouchListener {
        /**
         * Counts down the releases still needed before the debug tool opens.
         */
        private int clicks = 10;

        public boolean onTouch(View arg0, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP){
                // The pre-decrement reaches 0 on the tenth ACTION_UP, which opens the debug tool
                // and resets the count to 10.
                if(--clicks <= 0){
                    displayManager.showScreen(Controller.ScreenID.DEBUG_TOOL_ID);
                    clicks = 10;
                }
            }
            // Returning false leaves the touch unconsumed, so normal click handling still runs.
            return false;
        }
    }

    /**
     * Enables or disables the send log command.
     *
     * @param val true to enable the command.
     */
    public void enableSendLogCommand(boolean val) {
        if (sendLogBtn != null) {
            sendLogBtn.setEnabled(val);
        }
    }

    /**
     * Hides the log section from the view.
     */
    public void hideLogsSection() {
        settingsContainer.removeView(logSection);
        // The field is cleared after removal, so a later call passes null to removeView.
        logSection = null;
    }

    /**
     * Hides the roaming section from the view.
     */
    public void hideRoamingSection() {
        settingsContainer.removeView(roamingSection);
        roamingSection = null;
    }


    public void hideAnalyticsSettings() {
        settingsContainer.removeView(analyticsSection);
        analyticsSection = null;
    }
    /**
     * Removes the send log button.
     */
    public void hideSendLogCommand() {
        // Clearing the field makes enableSendLogCommand a no-op once the button is hidden.
        if (sendLogBtn != null) {
            if (sendLogBtn.getParent() instanceof ViewGroup) {
                ((ViewGroup)(sendLogBtn.getParent())).removeView(sendLogBtn);
            }
            sendLogBtn = null;
        }
    }

}
