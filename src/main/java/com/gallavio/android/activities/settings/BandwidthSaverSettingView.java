/*
 * Settings row that lets the user choose when uploads may use the network: a spinner offers Wi-Fi
 * only or Wi-Fi and mobile, and a large-file checkbox appears only for the second choice.
 * loadSettings maps the stored integer status onto the spinner and checkbox.
 * getBandwidthSaverStatus maps them back; saveSettings writes that value and hasChanges compares
 * it with the loaded one. A spinner listener ignores its first callback and may ask for
 * confirmation when uploads are pending. Otherwise it calls applyBWSSetting, which refreshes the
 * description and checkbox and records the position that a cancelled change returns to.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.ui.SettingsUIItem;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.util.ArrayList;
import java.util.List;

public class BandwidthSaverSettingView extends LinearLayout implements SettingsUIItem {

    private BandwidthAdapter adapter;
    private Spinner bandwidthSaverSpinner;
    private TextView bandwithSaverDescription;
    private CheckBox bandwithSaverLargeFile;
    /**
     * Status read by the last loadSettings call, the baseline for hasChanges.
     */
    private int originalBandwidthStatus;
    /**
     * Sentinel for "no choice applied yet". The spinner's initial selection replaces it, so the
     * change alert is suppressed only before that.
     */
    private int INITIAL_POSITION = -1;
    /**
     * Position of the last applied choice; a cancelled confirmation moves the spinner back to it,
     * and callbacks repeating it are ignored.
     */
    private int bandwidthSaverSpinnerPrevPosition = INITIAL_POSITION;
    /**
     * Stays true until the spinner's first selection callback, which only records its position and
     * applies nothing.
     */
    private boolean isFirstSelect = true;

    /**
     * These identify the two list choices and are not the stored status numbers: Wi-Fi only is 0
     * here but status 1.
     */
    private final int SPINNERBOX_WIFI = 0;
    private final int SPINNERBOX_WIFI_3G = 1;

    public BandwidthSaverSettingView(Context context) {
        super(context);

        AppInitializer initializer = AppInitializer.i(getContext());
        Localization loc = initializer.getLocalization();
        Customization customization = initializer.getCustomization();
        final Configuration configuration = initializer.getConfiguration();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View main = inflater.inflate(R.layout.vwsettingsbandwidthsaver, null);
        addView(main);

        bandwithSaverDescription = (TextView)findViewById(R.id.settings_lblbandwidthitemdescription);
        bandwithSaverLargeFile = (CheckBox)findViewById(R.id.settings_lblbandwidthlargeitem);

        bandwidthSaverSpinner = (Spinner)main.findViewById(R.id.settings_spibandwidthsaver);
        bandwidthSaverSpinner.setPrompt(loc.getLanguage("settings_spibandwidthprompt"));
        // Host part of the portal URL, extracted using the URL's own protocol, then put in place
        // of ${PORTAL_URL} in both descriptions.
        String sitename = StringUtil.extractAddressFromUrl(customization.getPortalURL(), StringUtil.getProtocolFromUrl(customization.getPortalURL()));

        List<BandwidthItem> items = new ArrayList<>();
        items.add(new BandwidthItem(loc.getLanguage("settings_spibandwidthwifionly"),
                                    StringUtil.replaceAll(loc.getLanguage("settings_spibandwidthwifionly_desc"), "${PORTAL_URL}", sitename),
                                    SPINNERBOX_WIFI));
        items.add(new BandwidthItem(loc.getLanguage("settings_spibandwidthwifimobile"),
                                    StringUtil.replaceAll(loc.getLanguage("settings_spibandwidthwifimobile_desc"), "${PORTAL_URL}", sitename),
                                    SPINNERBOX_WIFI_3G));

        // The label's ${N} becomes the large-file threshold, formatted with the localized MB or GB
        // unit.
        bandwithSaverLargeFile.setText(StringUtil.replaceAll(loc.getLanguage("settings_lblbandwidthlargeitem"),
                                                             "${N}",
                                                             StringUtil.getFormattedSize(customization.getMaxAllowedFileSizeThresholdForBWS(),
                                                                                         loc.getLanguage("accountsettings_unitsMB"),
                                                                                         loc.getLanguage("accountsettings_unitsGB"))));

        adapter = new BandwidthAdapter(context,R.layout.vwspinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bandwidthSaverSpinner.setAdapter(adapter);
        bandwidthSaverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // The first callback reflects the spinner's initial selection, so it is recorded
                // without an alert and without touching the checkbox.
                if (isFirstSelect) {
                    isFirstSelect = false;
                    bandwidthSaverSpinnerPrevPosition = position;
                    return;
                }
                // Reselecting the already applied item does nothing.
                if (position == bandwidthSaverSpinnerPrevPosition) return;
                final BandwidthItem item = (BandwidthItem) parent.getItemAtPosition(position);
                Runnable positiveAction = () -> applyBWSSetting(item, configuration, position);
                // Cancelling moves the spinner back, and the callback this triggers carries the
                // recorded position, so it exits at the equality check above.
                Runnable negativeAction = () -> bandwidthSaverSpinner.setSelection(bandwidthSaverSpinnerPrevPosition);
                // Counted on each real change; the call blocks until the repository emits a count.
                int uploadingItems = computeUploadingItems();
                // While the dialog is open, the spinner already shows the new item but
                // bandwidthSaverSpinnerPrevPosition still holds the old one.
                if (shouldDisplayBWSChangeAlert(item, uploadingItems)) {
                    String message = loc.getLanguageWithNumber("bws_changed_with_uploading_items", uploadingItems);
                    String positiveButton = loc.getLanguage("dialog_continue");
                    String negativeButton = loc.getLanguage("dialog_cancel");

                    PlatformFactory.getDialogManager().showAlertDialog(context,
                                                                       null,
                                                                       message,
                                                                       positiveButton,
                                                                       positiveAction,
                                                                       negativeButton,
                                                                       negativeAction);
                } else {
                    applyBWSSetting(item, configuration, position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Asks for confirmation only when switching to Wi-Fi and mobile while uploads are pending, and
     * only after the initial selection has been recorded.
     */
    private boolean shouldDisplayBWSChangeAlert(BandwidthItem item, int uploadingItems) {
        boolean notFirstSelection = bandwidthSaverSpinnerPrevPosition != INITIAL_POSITION;
        boolean bwsEnabled = item.configValue == SPINNERBOX_WIFI_3G;
        // Example: moving from Wi-Fi only (recorded position 0) to Wi-Fi and mobile with 3 pending
        // uploads gives true; with 0 pending, or when moving to Wi-Fi only, it gives false.
        return uploadingItems > 0 && notFirstSelection && bwsEnabled;
    }

    /**
     * Ticks the checkbox whenever the new choice is Wi-Fi and mobile, ignoring the stored status,
     * then records the position. Nothing reaches configuration until saveSettings.
     */
    private void applyBWSSetting(BandwidthItem item,
                                 Configuration configuration,
                                 int position) {
        showItemDescription(item);
        showLargeItemCheckBox(item, configuration, true);
        bandwidthSaverSpinnerPrevPosition = position;
    }

    private int computeUploadingItems() {
        // Takes the first value from the repository's count stream and blocks the calling thread
        // until that value arrives.
        return PendingUploadRepository.getInstance(getContext()).getCount().blockingFirst();
    }

    @Override
    public boolean hasChanges() {
        // Example: loaded 2, then the box was unticked, so the current status is 0 and this
        // returns true.
        return originalBandwidthStatus != getBandwidthSaverStatus();
    }

    @Override
    public void loadSettings(Configuration configuration, boolean firstTime) {
        originalBandwidthStatus = configuration.getBandwidthSaverStatus();
        // The selection is set first so the item read back below matches the stored status.
        setBandwidthSaverValue(originalBandwidthStatus);
        setBandwidthSaverLargeItem(originalBandwidthStatus);
        BandwidthItem item = adapter.getItem(bandwidthSaverSpinner.getSelectedItemPosition());
        showItemDescription(item);
        // Follows the stored status instead of forcing a tick, so a saved 0 shows Wi-Fi and mobile
        // with the box unticked.
        showLargeItemCheckBox(item, configuration);
    }

    @Override
    public void saveSettings(Configuration configuration) {
        configuration.setBandwidthSaverStatus(getBandwidthSaverStatus());
    }

    /**
     * Wi-Fi only gives 1 whatever the checkbox holds, even while it is hidden. Wi-Fi and mobile
     * gives 2 with the box ticked and 0 without.
     */
    public int getBandwidthSaverStatus() {
        BandwidthItem item = (BandwidthItem)bandwidthSaverSpinner.getSelectedItem();
        boolean isLargeItemChecked = bandwithSaverLargeFile.isChecked();
        if (item.configValue == SPINNERBOX_WIFI) {
            return 1;
        }

        if (item.configValue == SPINNERBOX_WIFI_3G && isLargeItemChecked) {
            return 2;
        }
        return 0;
    }

    public boolean getBandwidthSaverLargeItemCheckBoxStatus() {
        return bandwithSaverLargeFile.isChecked();
    }

    private void setBandwidthSaverValue(int status) {
        // Only status 1 selects Wi-Fi only; 0, 2 and any other value select Wi-Fi and mobile.
        int configValue = SPINNERBOX_WIFI_3G;
        if (status == 1) {
            configValue = SPINNERBOX_WIFI;
        }
        // Matches on configValue rather than relying on list order; if nothing matches, the
        // selection stays unchanged.
        for (int i=0; i<adapter.getCount(); i++) {
            BandwidthItem item = adapter.getItem(i);
            if (item.configValue == configValue) {
                bandwidthSaverSpinner.setSelection(i);
                break;
            }
        }
    }

    private void setBandwidthSaverLargeItem(int status) {
        boolean checked = status == 2;
        bandwithSaverLargeFile.setChecked(checked);
    }

    private void showItemDescription(BandwidthItem item) {
        // Visibility depends on the passed item's description, while the text comes from the
        // spinner's currently selected item.
        if (StringUtil.isNotNullNorEmpty(item.description)) {
            bandwithSaverDescription.setVisibility(View.VISIBLE);
            bandwithSaverDescription.setText(adapter.getItem(bandwidthSaverSpinner.getSelectedItemPosition()).description);
        }else{
            bandwithSaverDescription.setVisibility(View.GONE);
        }
    }

    private void showLargeItemCheckBox(BandwidthItem item, Configuration configuration) {
        showLargeItemCheckBox(item, configuration, false);
    }

    private void showLargeItemCheckBox(BandwidthItem item,
                                       Configuration configuration,
                                       boolean forceDefaultState) {
        // For Wi-Fi only the box is hidden and its checked state is left as is. When it is
        // visible, forceDefaultState ticks it; otherwise it is ticked only if the stored status is
        // 2.
        boolean visible = item.configValue == SPINNERBOX_WIFI_3G;
        bandwithSaverLargeFile.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            setBandwidthSaverLargeItem(forceDefaultState ? 2 : configuration.getBandwidthSaverStatus());
        }
    }

    private class BandwidthAdapter extends ArrayAdapter<BandwidthItem> {

        public BandwidthAdapter(Context context, int resource, List<BandwidthItem> items) {
            super(context, resource, items);
        }
    }

    /**
     * One spinner choice: its label, its description with the portal host filled in, and the
     * SPINNERBOX_ value that identifies it.
     */
    private class BandwidthItem {

        public final String spinnerItemValue;
        public final String description;
        public final int configValue;

        public BandwidthItem(String spinnerItemValue, String description, int configValue) {
            this.spinnerItemValue = spinnerItemValue;
            this.description = description;
            this.configValue = configValue;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows this string as the row text, so it returns the localized label.
            return spinnerItemValue;
        }
    }
}
