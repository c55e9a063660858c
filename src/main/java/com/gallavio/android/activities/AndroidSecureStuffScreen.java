/*
 * Android activity that shows the gallery and music sources of this device, whether each holds
 * items that are not yet uploaded, and a header summing up both. onCreate binds the views, builds
 * a SecureStuffScreenController with the pending-upload counts of both sources, fills the header,
 * rows and alert checkbox, then registers the controller on the bus and starts a scan. The
 * controller reports back through the setSource* callbacks. Each callback wraps its view changes
 * in runOnUiThread, so callers need not be on the UI thread. setSourceButtons keeps a secured flag
 * per source, and once both are known it redraws the header and saves the result in the
 * configuration. onResume reloads data and may show a one-time tooltip pointing at the
 * watch-folders menu item.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ColorFilters;
import com.gallavio.android.TooltipManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SecureStuffScreenController;
import com.gallavio.client.controller.UnprotectedItemsNotifier;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.WatchFolderController;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.ui.SecureStuffScreen;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.HashMap;

/**
 * It is the screen showing the widget sources that contain unprotected items
 */
public class AndroidSecureStuffScreen extends ScreenBasicFragmentActivity implements SecureStuffScreen {

    // Tag used in log methods
    private static final String TAG_LOG = AndroidSecureStuffScreen.class.getSimpleName();

    // Milliseconds after screen start, needed before displaying the watchfolder baloon
    private static final int WATCHFOLDER_BALOON_DELAY = 2000;

    /**
     * Source icons. They carry the color filter while the source is secured, and the filter is
     * cleared while it has unprotected items (see setSourceIconBackground).
     */
    private ImageView img_source_gallery;
    private ImageView img_source_music;
    private ImageView header_icon;
    private TextView header_title;
    private TextView header_message;
    private ImageButton selective_upload_gallery;
    private ImageButton selective_upload_music;
    private TextView tag_gallery;
    private TextView tag_music;
    private TextView counter_gallery;
    private TextView counter_music;
    private TextView message_gallery;
    private TextView message_music;

    /**
     * Lock icons. One is visible only when its source has protected items and no unprotected ones.
     */
    private ImageView lock_gallery;
    private ImageView lock_music;

    private CheckBox sidemenu_alert;
    private ProgressBar scan_progress_bar_gallery;
    private ProgressBar scan_progress_bar_music;
    /**
     * Tint built once in onCreate from the sources color resource and shared by both source icons.
     */
    private ColorFilter filter;

    // used only in the method setSourceButtons to decide if display the "secured header" or the "not-secured header"
    // every time the data change. The value is used to decide which header to display in a single boolean value.
    private Boolean secured_gallery;
    /**
     * Both flags stay null until setSourceButtons has run at least once for that source. Until
     * then the header set by initHeader is left alone.
     */
    private Boolean secured_music;

    /**
     * Set in onCreate. Every other method uses these without a null check, so they must not run
     * before onCreate.
     */
    private Configuration configuration;
    private Controller controller;
    private SecureStuffScreenController thisDeviceScreenController;

    /**
     * Save a flag to be sure that the baloon is shown only the first time
     * the screen is shown
     */
    private static boolean watchFolderBaloonShown = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called first so the activity base class is set up before views and the action bar are
        // used.
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        // The application-wide controller supplies localization, configuration, plugins and the
        // monitor used throughout this screen.
        controller = AppInitializer.i(getApplicationContext()).getController();
        configuration = controller.getConfiguration();

        HashMap<String, String> originMap = new HashMap<String, String>();
        // Every open of this screen is reported with a localized "action" entry. An "origin" entry
        // is added only when the intent says it came from the notification.
        originMap.put("action", controller.getLocalization().getLanguage("monitor_tag_this_device_goto"));

        //check if this screen is launch after a click on the status bar notification.
        Bundle extras = getIntent().getExtras();
        // Extras are null when the screen is started without any. In that case the map keeps only
        // the "action" entry.
        if (extras != null) {
            String fromWhere = extras.getString("SECURE_STUFF");
            if ("FROM_NOTIFICATION".equals(fromWhere)) {
                String origin = controller.getLocalization().getLanguage("monitor_tag_this_device_goto_native_notification");
                originMap.put("origin", origin);
            }
        }

        // The analytics event is sent before the layout is inflated, so it goes out even if later
        // setup fails.
        reportAnalytics(getScreenTag(), originMap);

        // All findViewById calls below depend on this layout being set first. Any of them would
        // return null before it.
        setContentView(R.layout.actthisdevice);

        // initialize components
        header_icon = (ImageView) this.findViewById(R.id.thisdevice_unprotecteditem_header_icon);
        header_title = (TextView) this.findViewById(R.id.thisdevice_header_title);
        header_message = (TextView) this.findViewById(R.id.thisdevice_header_message);

        selective_upload_gallery = (ImageButton) this.findViewById(R.id.thisdevice_selective_upload_gallery);
        selective_upload_music = (ImageButton) this.findViewById(R.id.thisdevice_selective_upload_music);

        tag_gallery = (TextView) this.findViewById(R.id.thisdevice_row_lbltag_gallery);
        tag_music = (TextView) this.findViewById(R.id.thisdevice_row_lbltag_music);

        message_gallery = (TextView) this.findViewById(R.id.thisdevice_row_lblmessage_gallery);
        message_music = (TextView) this.findViewById(R.id.thisdevice_row_lblmessage_music);

        scan_progress_bar_gallery = (ProgressBar) this.findViewById(R.id.thisdevice_row_scan_progress_gallery);
        counter_gallery = (TextView) this.findViewById(R.id.thisdevice_row_lblcounter_gallery);

        scan_progress_bar_music = (ProgressBar) findViewById(R.id.thisdevice_row_scan_progress_music);
        counter_music = (TextView) findViewById(R.id.thisdevice_row_lblcounter_music);
        // Turns the sources color resource into a ColorFilter. Both source icons start tinted,
        // which is the secured look.
        filter = ColorFilters.getColorFilter(getResources().getColor(R.color.thisdevice_sources_color));

        img_source_gallery = (ImageView) this.findViewById(R.id.thisdevice_row_unprotected_items_imgstatusicongallery);
        img_source_gallery.setColorFilter(filter);
        img_source_music = (ImageView) this.findViewById(R.id.thisdevice_row_imgstatusiconmusic);
        img_source_music.setColorFilter(filter);


        lock_gallery = (ImageView) this.findViewById(R.id.thisdevice_gallery_secured_lock);
        lock_music = (ImageView) this.findViewById(R.id.thisdevice_music_secured_lock);

        sidemenu_alert = (CheckBox) this.findViewById(R.id.thisdevice_sidemenu_alert_checkbox);

        // The pending-upload counts of gallery and music are read once here and passed to the
        // controller's constructor. Later changes reach the screen only through the controller's
        // callbacks.
        thisDeviceScreenController = new SecureStuffScreenController(this, controller, new UnprotectedItemsNotifier(controller), PendingUploadRepository.getInstance(getApplicationContext()).getCount(RefreshablePluginManager.GALLERY_ID), PendingUploadRepository.getInstance(getApplicationContext()).getCount(RefreshablePluginManager.MUSIC_ID));

        // These three init steps must follow the controller's construction, because each one reads
        // texts or state from it.
        initHeader();
        initSourcesRowWidget();
        initCheckboxWidget();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(thisDeviceScreenController.getScreenTitle());

        // The controller is registered on the bus and then told to scan. Results come back through
        // the setSource* callbacks below.
        thisDeviceScreenController.registerToBusService();
        thisDeviceScreenController.startScan();
    }

    /**
     * Init the Header.
     */
    private void initHeader() {
        //unsecure header
        if (thisDeviceScreenController.isUnprotectedItems()) {
            // First guess at the header, taken from the controller. It is overwritten by
            // setSourceButtons once both sources have reported.
            header_icon.setImageResource(R.drawable.thisdevice_unsecure);
            header_title.setText(thisDeviceScreenController.thisDeviceHeaderTitleUnsecuredText());
            header_message.setText(thisDeviceScreenController.getHeaderMessageUnsecuredText());
        }
        //secure header
        else {
            header_icon.setImageResource(R.drawable.thisdevice_secure);
            header_title.setText(thisDeviceScreenController.getHeaderTitleSecuredText());
            header_message.setText(thisDeviceScreenController.getHeaderMessageSecuredText());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is repeated on every resume, so on first launch it runs both here and in
        // onCreate.
        thisDeviceScreenController.registerToBusService();
        // Reloads stored data so the rows reflect changes made while the screen was paused, for
        // example by a selective upload.
        thisDeviceScreenController.loadDataFromDb();
        // Checked on every resume, but the static flag limits the tooltip to one attempt.
        checkAndShowWatchFolderBaloon();
    }

    @Override
    public void reportUploadToAnalytics(String itemName) {
        // Builds an upload event. The item entry is the localized tag name filled in with the item
        // name, and the action entry is the literal "upload".
        HashMap<String, String> map = new HashMap<String, String>();
        String item = controller.getLocalization().getLanguageWithSource("monitor_tag_name", itemName);

        map.put(MonitorReporterUtils.Extra.ITEM.toString(), item);
        map.put(MonitorReporterUtils.Extra.ACTION.toString(), "upload");

        reportAnalytics(getScreenTag(), map);
    }

    private String getScreenTag() {
        // Localized screen tag used as the event name for every analytics event sent from this
        // screen.
        return controller.getLocalization().getLanguage("monitor_tag_secure_stuff");
    }

    /**
     * initSourcesRowWidget
     * init GUI elements of the Sources Widget Row
     */
    private void initSourcesRowWidget() {
        // Row labels come from the controller, not from the layout.
        tag_gallery.setText(thisDeviceScreenController.getSourcesRowWidgetTagGallery());
        tag_music.setText(thisDeviceScreenController.getSourcesRowWidgetTagMusic());

        // Each row's upload button passes its own plugin, looked up by source id, to the
        // controller, which opens the selective upload screen for it.
        selective_upload_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show upload screen
                thisDeviceScreenController.showSelectiveUploadScreen(
                        controller.getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID));
            }
        });

        selective_upload_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show upload screen
                thisDeviceScreenController.showSelectiveUploadScreen(
                        controller.getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.MUSIC_ID));
            }
        });
    }

    /**
     * Sets up the alert checkbox: extra left padding on old platforms, initial state from the
     * configuration, and a listener that stores and reports each change.
     */
    private void initCheckboxWidget() {
        // android:drawableLeft from xml file is ignored below API 17, so the padding is added here
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Add +30.0f padding value
            float ORIGINAL_PAD_LEFT = 30.0f;

            float scale = this.getResources().getDisplayMetrics().density;
            // Converts 30 dp to pixels, with +0.5 to round to nearest. At density 2.0 it gives
            // 30*2+0.5=60.5, which truncates to 60 px. At density 1.5 it gives 45.5, which
            // truncates to 45 px.
            int pixels = (int) (ORIGINAL_PAD_LEFT * scale + 0.5f);
            sidemenu_alert.setPadding(sidemenu_alert.getPaddingLeft() + pixels, sidemenu_alert.getPaddingTop(), sidemenu_alert.getPaddingRight(), sidemenu_alert.getPaddingBottom());
        }

        // Initial state comes from the saved configuration, so the checkbox matches the last value
        // the user chose.
        sidemenu_alert.setChecked(configuration.isSecureStuffAlertCheckBoxEnabled());
        sidemenu_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                // By the time onClick runs, the CheckBox has already toggled itself, so isChecked
                // returns the new state.
                boolean checked = checkBox.isChecked();

                // The new state goes to the controller before the analytics event is sent.
                thisDeviceScreenController.setCheckboxStatus(checked);

                HashMap<String, String> originMap = new HashMap<String, String>();
                // The localization key is built from the boolean, giving either
                // monitor_tag_this_device_notification_true or
                // monitor_tag_this_device_notification_false.
                String checkBoxStatus = controller.getLocalization().getLanguage("monitor_tag_this_device_notification_" + checked);
                originMap.put("action", checkBoxStatus);
                reportAnalytics(controller.getLocalization().getLanguage("monitor_tag_secure_stuff"), originMap);
            }
        });
    }

    /**
     * Sends an event only when a controller exists and the monitor framework is enabled and
     * allowed by the user. Otherwise the call does nothing. Callers supply the event name and its
     * parameters.
     */
    public void reportAnalytics(String screenTag, HashMap<String, String> map) {
        Controller analyticController = AppInitializer.i(getApplicationContext()).getController();
        if (analyticController != null && analyticController.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Monitor enabled: " + screenTag + ", parameters: " + map.toString());
            }
            Controller.getInstance().getMonitor().sendEvent(screenTag, map);
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        // Fixed id identifying this screen to the controller.
        return Controller.ScreenID.SECURE_STUFF_SCREEN_ID;
    }

    /**
     * Called when an action happen on the menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The watch-folders item opens the folder selection screen, and the home arrow acts as
        // back. Any other item goes to the base class.
        switch (item.getItemId()) {
            case R.id.menuid_secure_your_stuff_watchfolders:
                thisDeviceScreenController.showWatchFoldersSelectionScreen();
                return true;
            case android.R.id.home:
                //Back
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Unprotected items give the unsecured background and an untinted icon. Otherwise the icon
     * gets the secured background and the shared filter. Ids other than gallery and music are
     * ignored.
     */
    @Override
    public void setSourceIconBackground(final int sourceId, final boolean isThereUnprotectedItem) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (sourceId) {
                    case RefreshablePluginManager.MUSIC_ID:
                        if (isThereUnprotectedItem) {
                            img_source_music.setBackgroundResource(R.drawable.thisdevice_sources_unsecured_bg);
                            img_source_music.clearColorFilter();
                        } else {
                            img_source_music.setBackgroundResource(R.drawable.thisdevice_sources_secured_bg);
                            img_source_music.setColorFilter(filter);
                        }
                        break;
                    case RefreshablePluginManager.GALLERY_ID:
                        if (isThereUnprotectedItem) {
                            img_source_gallery.setBackgroundResource(R.drawable.thisdevice_sources_unsecured_bg);
                            img_source_gallery.clearColorFilter();
                        } else {
                            img_source_gallery.setBackgroundResource(R.drawable.thisdevice_sources_secured_bg);
                            img_source_gallery.setColorFilter(filter);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * A positive counter shows the controller's formatted text. Zero or a negative value hides the
     * label, for example counter 0 leaves it GONE.
     */
    @Override
    public void setSourceTitleCounter(final int sourceId, final int counter) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (sourceId) {
                    case RefreshablePluginManager.MUSIC_ID:
                        if (counter > 0) {
                            counter_music.setText(thisDeviceScreenController.getThisDeviceSourcesTitleCounter(counter));
                            counter_music.setVisibility(View.VISIBLE);
                        } else {
                            counter_music.setVisibility(View.GONE);
                        }
                        break;
                    case RefreshablePluginManager.GALLERY_ID:
                        if (counter > 0) {
                            counter_gallery.setText(thisDeviceScreenController.getThisDeviceSourcesTitleCounter(counter));
                            counter_gallery.setVisibility(View.VISIBLE);
                        } else {
                            counter_gallery.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Always makes the message visible. Nothing in this class hides it again, even when the
     * message is empty.
     */
    @Override
    public void setSourceMessage(final int sourceId, final String message) {
        runOnUiThread(() -> {
            switch (sourceId) {
                case RefreshablePluginManager.MUSIC_ID:
                    message_music.setText(message);
                    message_music.setVisibility(View.VISIBLE);
                    break;
                case RefreshablePluginManager.GALLERY_ID:
                    message_gallery.setText(message);
                    message_gallery.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Three cases per source. With unprotected items the upload button shows and the lock hides.
     * With only protected items the lock shows. With neither, both are hidden. Only the first case
     * marks the source unsecured.
     */
    @Override
    public void setSourceButtons(final int sourceId, final boolean isThereProtectedItem, final boolean isThereUnprotectedItem) {
        // show/hide the correct action buttons on screen
        runOnUiThread(new Runnable() {
            public void run() {
                switch (sourceId) {
                    case RefreshablePluginManager.GALLERY_ID:
                        if (isThereUnprotectedItem) {
                            selective_upload_gallery.setVisibility(View.VISIBLE);
                            lock_gallery.setVisibility(View.GONE);
                            // The flag is stored per source so the header can combine the latest
                            // state of both sources.
                            secured_gallery = false;
                        } else {
                            secured_gallery = true;
                            if (isThereProtectedItem) {
                                lock_gallery.setVisibility(View.VISIBLE);
                                selective_upload_gallery.setVisibility(View.GONE);
                            } else {
                                lock_gallery.setVisibility(View.GONE);
                                selective_upload_gallery.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case RefreshablePluginManager.MUSIC_ID:
                        if (isThereUnprotectedItem) {
                            selective_upload_music.setVisibility(View.VISIBLE);
                            lock_music.setVisibility(View.GONE);
                            secured_music = false;
                        } else {
                            secured_music = true;
                            if (isThereProtectedItem) {
                                lock_music.setVisibility(View.VISIBLE);
                                selective_upload_music.setVisibility(View.GONE);
                            } else {
                                lock_music.setVisibility(View.GONE);
                                selective_upload_music.setVisibility(View.GONE);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // The header is recomputed only after both sources have reported at least once.
                // After that, every call for either source recomputes it.
                if ((secured_gallery != null) && (secured_music != null)) {
                    // Both sources must be secured for the secure header. For example, gallery
                    // false and music true gives the unsecured header and stores true for
                    // has-unprotected-item.
                    if ((secured_gallery) && (secured_music)) {
                        Log.trace(TAG_LOG, "Settings header of this device with secure asserts");
                        header_icon.setImageResource(R.drawable.thisdevice_secure);
                        header_title.setText(thisDeviceScreenController.getHeaderTitleSecuredText());
                        header_message.setText(thisDeviceScreenController.getHeaderMessageSecuredText());
                        // The summary is persisted so code outside this screen can read whether
                        // unprotected items exist.
                        configuration.setSecureStuffHasUnprotectedItem(false);
                    } else {
                        Log.trace(TAG_LOG, "Settings header of this device with unsecure asserts");
                        header_icon.setImageResource(R.drawable.thisdevice_unsecure);
                        header_title.setText(thisDeviceScreenController.thisDeviceHeaderTitleUnsecuredText());
                        header_message.setText(thisDeviceScreenController.getHeaderMessageUnsecuredText());
                        configuration.setSecureStuffHasUnprotectedItem(true);
                    }
                    // Saved on every recompute, including when the value is unchanged.
                    configuration.save();
                }
            }
        });
    }

    /**
     * Shows the spinner while a source syncs. When it stops, the counter label is made visible
     * whatever the last count was. If this call follows a zero count, the label reappears with its
     * earlier text, so the call order matters.
     */
    @Override
    public void setSourceSyncInProgress(final int sourceId, final boolean showSpinningWheel) {
        runOnUiThread(new Runnable() {
            public void run() {
                switch (sourceId) {
                    case RefreshablePluginManager.MUSIC_ID:
                        if (showSpinningWheel) {
                            scan_progress_bar_music.setVisibility(View.VISIBLE);
                        } else {
                            scan_progress_bar_music.setVisibility(View.GONE);
                            counter_music.setVisibility(View.VISIBLE);
                        }
                        break;
                    case RefreshablePluginManager.GALLERY_ID:
                        if (showSpinningWheel) {
                            scan_progress_bar_gallery.setVisibility(View.VISIBLE);
                        } else {
                            scan_progress_bar_gallery.setVisibility(View.GONE);
                            counter_gallery.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu contains the watch-folders item that the tooltip later looks up by id.
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_secure_your_stuff, menu);
        return true;
    }

    /**
     * Check if there is a watchfolder or not and
     * if the baloon was already shown or not.
     * If the baloon was never shown and there is not
     * a watchfolder show a baloon pointing
     * the watchfolder menu
     */
    private void checkAndShowWatchFolderBaloon() {
        WatchFolderController watchFolderController = controller.getWatchFolderController();
        // The tooltip is scheduled only if it has not been attempted yet and the controller
        // reports no enabled watch-folder buckets.
        if (!watchFolderBaloonShown && watchFolderController.getEnabledWatchFolderBucketsIds().isEmpty()) {
            waitAndShowWatchFolderBaloon();
        }
    }

    /**
     * Show the baloon after a small pause of time
     */
    private void waitAndShowWatchFolderBaloon() {
        // The wait runs on a plain background thread, so the UI thread is never blocked. The
        // tooltip is then posted back to the UI thread.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 2000 ms so the action bar and its menu item have time to be laid out.
                    // If the sleep is interrupted, the tooltip is shown at once.
                    Thread.sleep(WATCHFOLDER_BALOON_DELAY);
                } catch (Exception e) {
                    //Ignore it, the baloon is shown anyway
                }
                showWatchFoldersBaloonInUiThread();
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    private void showWatchFoldersBaloonInUiThread() {
        // Tooltip and view calls must run on the UI thread, while this is called from the
        // background thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showWatchFoldersBaloon();
            }
        });
    }

    private void showWatchFoldersBaloon() {
        // Returns null if the menu item view is not present, for example when the menu is not
        // inflated. In that case no tooltip is shown.
        View watchFolderIconView = this.findViewById(R.id.menuid_secure_your_stuff_watchfolders);
        String content = Controller.getInstance().getLocalization().getLanguage("secure_stuff_watchfolder_baloon_content");
        if (watchFolderIconView != null) {
            // The action bar is shown first so the anchor view is on screen when the tooltip
            // attaches below it.
            getSupportActionBar().show();
            TooltipManager.showBaloonOnView(this, watchFolderIconView, content, Tooltip.Gravity.BOTTOM);
        }

        // Set even when no tooltip was shown. Because the field is static, the tooltip is
        // attempted once for as long as the class stays loaded, across all instances of this
        // activity.
        watchFolderBaloonShown = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the controller release what it holds, after the activity has been torn down.
        thisDeviceScreenController.onDestroy();
    }

    @Override
    public Activity getUiScreen() {
        // The activity itself is the UI object the controller works with.
        return this;
    } 
}
