/*
 * Shows one source plugin as a settings row: a title, an icon, a description and an on/off toggle
 * that mirrors the plugin config's enabled flag. The constructor resolves the plugin, takes
 * localization and customization from AppInitializer, and inflates the layout that
 * getLayoutResource picks. It then wires the toggle to onUpdateEnabledStatus. loadSettings copies
 * the stored flag into the toggle only when fromScratch is true, and saveSettings writes the
 * toggle back and saves the config. With autoSave on, each toggle change is saved at once and
 * followed by triggerSync or cancelSync.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Box;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

abstract public class AndroidSourceSettingsView extends LinearLayout {

    private static final String TAG_LOG = AndroidSourceSettingsView.class.getSimpleName();

    protected TextView titleTextView;
    protected CompoundButton onOffView;
    protected ImageView sourceIconView;
    protected TextView descTextView;
    protected Localization loc;
    protected SourcePlugin sourcePlugin;
    protected AndroidCustomization customization;
    protected String portalUrl;

    /**
     * Defaults to false, and then toggle changes stay only in the view until saveSettings is
     * called.
     */
    protected boolean autoSave;

//-------------------------------------------------------------- Public methods
    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    /**
     * @see #AndroidSourceSettingsView(Context, SourcePlugin)
     */
    public AndroidSourceSettingsView(Context context, int id) {
        // Looks the plugin up by id through the app's refreshable plugin manager and hands it to
        // the plugin-based constructor.
        this(context, AppInitializer.i(context).getRefreshablePluginManager().getSourcePlugin(id));
    }

    /**
     * @param context the context to use to access the resources
     * @param sourcePlugin the source plugin for this view.
     */
    public AndroidSourceSettingsView(Context context, SourcePlugin sourcePlugin) {
        super(context);
        setSource(sourcePlugin);

        AppInitializer initializer = AppInitializer.i(context);
        this.loc = initializer.getLocalization();
        this.customization = initializer.getCustomization();

        setOrientation(LinearLayout.VERTICAL);

        // Inflate the content layout
        View contentView = View.inflate(getContext(), getLayoutResource(), null);
        titleTextView = (TextView) contentView.findViewById(R.id.sourcebasicsettings_lblSourceName);
        onOffView = (CompoundButton) contentView.findViewById(R.id.sourcebasicsettings_btnOnOff);
        sourceIconView = (ImageView) contentView.findViewById(R.id.sourcebasicsettings_imgSourceIcon);
        descTextView = (TextView)contentView.findViewById(R.id.sourcebasicsettings_lblDesc);
        addView(contentView);

        // The listener also fires when setChecked changes the state from code, so
        // setButtonCheckedStatus can lead into onUpdateEnabledStatus.
        onOffView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onUpdateEnabledStatus(isChecked);
            }
        });

        // Derives the portal address from the portal URL and its detected protocol; subclasses
        // substitute it for ${PORTAL_URL} in text.
        portalUrl = StringUtil.extractAddressFromUrl(customization.getPortalURL(), StringUtil.getProtocolFromUrl(customization.getPortalURL()));
    }

    public void layout() {
    }

    public void setIcon(Box icon) {
        // The Box must hold an Integer drawable resource id; any other content fails the cast, and
        // null content fails on unboxing.
        int resID = (Integer) icon.getContent();
        sourceIconView.setImageResource(resID);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public boolean getEnabled() {
        return onOffView.isChecked();
    }

    public boolean hasChanges() {
        // Only the enabled flag counts: a stored true against an unchecked toggle gives true.
        boolean enabledChanged = sourcePlugin.getConfig().getEnabled() != getEnabled();
        return enabledChanged;
    }

    public void loadSettings(Configuration configuration, boolean fromScratch) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, (fromScratch)?"loadSettings from scratch":"loadSettings");
        }
        // When fromScratch is false, the toggle keeps whatever unsaved state the user gave it.
        if (fromScratch) {
            setButtonCheckedStatus(sourcePlugin.getConfig().getEnabled());
        }
    }

    public void saveSettings(Configuration configuration) {
        RefreshablePluginConfig config = sourcePlugin.getConfig();
        config.setEnabled(getEnabled());
        config.save();
    }

    public SourcePlugin getSource() {
        return sourcePlugin;
    }

    protected void onUpdateEnabledStatus(boolean isChecked) {
        if (autoSave) {
            // Saving first means the stored config already holds the new flag when triggerSync or
            // cancelSync runs.
            saveSettings(AppInitializer.i(getContext()).getConfiguration());

            if (isChecked) {
                triggerSync();
            } else {
                cancelSync();
            }
        }
    }

    public void setSource(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
    }

    public void setButtonCheckedStatus(boolean enabled) {
        onOffView.setChecked(enabled);
    }

    /**
     * Does nothing by default; subclasses override it to stop a running sync.
     */
    protected void cancelSync() {
    }
    protected abstract void triggerSync();

    public void onDestroyView() {
    }

    protected int getLayoutResource() {
        return R.layout.vwsettingssource;
    }

}
