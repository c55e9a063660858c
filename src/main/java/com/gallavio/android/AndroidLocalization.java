/*
 * Resolves localization keys by looking each one up as a string resource name in the app's
 * package. It formats dates in two ways: with the device's date and time settings through
 * Android's formatters, or with fixed patterns in the locale declared by the app's own resources.
 * getLanguage and isKeyPresent share getStringId, where 0 means the key is null or has no matching
 * resource.
 */
package com.gallavio.android;

import android.content.Context;
import android.text.format.DateUtils;

import com.gallavio.client.localization.Localization;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Localization backed by the app's string resources: a key is the name of a string resource.
 */
public class AndroidLocalization implements Localization {

    private static final String TAG_LOG = "AndroidLocalization";

    private final Context context;

    public AndroidLocalization(Context context) {
        // Keeps the application context when there is one, and falls back to the given context
        // when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static AndroidLocalization from(Context context) {
        return new AndroidLocalization(context);
    }

    private int getStringId(String key) {
        if (key == null) {
            return 0;
        }
        // getIdentifier returns 0 when no string resource has this name.
        return context.getResources().getIdentifier(key, "string", context.getPackageName());
    }

    /**
     * @return the text of the given key; the key itself when the app has no such string
     */
    @Override
    public String getLanguage(String key) {
        int id = getStringId(key);
        // A missing key, for example "menu_about", is logged and returned as is, so the UI shows
        // the key instead of failing.
        if (id == 0) {
            Log.error(TAG_LOG, "Missing localization key: " + key);
            return key;
        }
        return context.getString(id);
    }

    @Override
    public boolean isKeyPresent(String key) {
        return getStringId(key) != 0;
    }

    /**
     * @return the locale the app's texts are written for (R.string.locale_language/locale_country)
     */
    public Locale getLocaleFromResources() {
        return new Locale(context.getString(R.string.locale_language), context.getString(R.string.locale_country));
    }

    @Override
    public String getDateFormattedLikeOSSettings(long date) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        Date d = new Date(date);
        // Date and time are formatted separately, each following the device settings, and joined
        // with a single space.
        return dateFormat.format(d) + " " + timeFormat.format(d);
    }

    @Override
    public String getDateFormattedLikeOSSettingsForCover(long date) {
        // Shows the date with its year and no time of day.
        return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    @Override
    public String getRangeDateFormattedLikeOSSettingsForCover(long startDate, long endDate) {
        return DateUtils.formatDateRange(context, startDate, endDate,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    @Override
    public String getMonthYear(long date) {
        // Uses the resources' locale rather than the device's, so month names match the language
        // of the app's texts; a new formatter is built on each call.
        return new SimpleDateFormat("MMMM yyyy", getLocaleFromResources()).format(new Date(date));
    }

    @Override
    public String getWeekDay(long date) {
        return new SimpleDateFormat("EEEE", getLocaleFromResources()).format(new Date(date));
    }
}
