package com.gallavio.android.activities.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;

/**
 * A page of the settings screen. The screen asks it whether the user changed anything and makes
 * it save the changes before closing.
 */
public abstract class AndroidSettingsTab extends LinearLayout {

    /**
     * Told when the tab has saved its settings.
     */
    public interface SaveSettingsCallback {
        void saveSettingsResult(boolean result);
    }

    protected Controller controller;
    protected Configuration configuration;
    protected Localization localization;
    protected Customization customization;

    public AndroidSettingsTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    protected void initialize(Context context) {
        controller = AppInitializer.i(context).getController();
        configuration = controller.getConfiguration();
        localization = controller.getLocalization();
        customization = controller.getCustomization();
    }

    public abstract void saveSettings(SaveSettingsCallback callback);

    public abstract boolean hasChanges();

    public abstract Controller.ScreenID getScreenId();
}
