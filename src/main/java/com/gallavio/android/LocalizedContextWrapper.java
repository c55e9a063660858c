/*
 * Wraps a context so that its resources use the locale chosen by the app's localization instead of
 * the system locale. wrap reads that locale and makes it the process default. It then writes the
 * locale into the context's configuration with the setter suited to the API level, and either
 * derives a new configuration context or updates the existing resources in place.
 */
package com.gallavio.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import com.gallavio.client.controller.Controller;

import java.util.Locale;

/**
 * This class takes care of using the correct locale depending on the current selection, forcing
 * the locale provided by the localization resources on the wrapped context.
 */
public class LocalizedContextWrapper extends ContextWrapper {
	public LocalizedContextWrapper(Context base) {
		super(base);
	}

	/**
	 * The controller's localization must be an AndroidLocalization, otherwise the cast throws
	 * ClassCastException.
	 */
	public static ContextWrapper wrap(Context context) {
        Configuration config = context.getResources().getConfiguration();

        AndroidLocalization localization = (AndroidLocalization) Controller.getInstance().getLocalization();
        Locale sysLocale = localization.getLocaleFromResources();
		// Locale.setDefault changes the default for the whole process, not just for the returned
		// context.
		Locale.setDefault(sysLocale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setSystemLocale(config, sysLocale);
        } else {
            setSystemLocaleLegacy(config, sysLocale);
        }

        // createConfigurationContext exists only from API 17, so older devices update the shared
        // resources in place instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context = context.createConfigurationContext(config);
        } else {
            context.getResources().updateConfiguration(config,
                    context.getResources().getDisplayMetrics());
        }

        return new LocalizedContextWrapper(context);
    }

	@SuppressWarnings("deprecation")
	public static void setSystemLocaleLegacy(Configuration config, Locale locale){
		config.locale = locale;
	}

	@TargetApi(Build.VERSION_CODES.N)
    public static void setSystemLocale(Configuration config, Locale locale){
        config.setLocale(locale);
    }

}
