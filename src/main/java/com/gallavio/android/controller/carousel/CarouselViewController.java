package com.gallavio.android.controller.carousel;

import android.content.Context;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.client.localization.Localization;

/**
 * The pages of the welcome screen carousel. Page n (from 1) has the texts
 * welcome_carousel_title__n and welcome_carousel_text__n and, optionally, the drawable
 * welcome_carousel_image_n; the pages end at the first title missing.
 */
public class CarouselViewController {

    private static final String TITLE_KEY = "welcome_carousel_title";
    private static final String TEXT_KEY = "welcome_carousel_text";
    private static final String IMAGE_NAME = "welcome_carousel_image_";
    private static final String DARK_THEME_NAME = "welcome_carousel_dark_theme";

    private final Context context;
    private final Localization localization;
    private final int pageCount;

    public CarouselViewController(Context context) {
        this.context = context;
        this.localization = new AndroidLocalization(context);
        int count = 0;
        while (localization.isKeyPresent(getKey(TITLE_KEY, count))) {
            count++;
        }
        pageCount = count;
    }

    private static String getKey(String key, int position) {
        return key + Localization.VARIANT_SEPARATOR + (position + 1);
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getTitle(int position) {
        return localization.getLanguage(getKey(TITLE_KEY, position));
    }

    public String getText(int position) {
        String key = getKey(TEXT_KEY, position);
        return localization.isKeyPresent(key) ? localization.getLanguage(key) : null;
    }

    /**
     * @return the drawable of the page, 0 if it has none
     */
    public int getImageResourceId(int position) {
        return context.getResources().getIdentifier(IMAGE_NAME + (position + 1), "drawable",
                context.getPackageName());
    }

    /**
     * @return true if the pages have dark images, so the screen uses light system bars and dots
     */
    public boolean isDarkTheme() {
        int id = context.getResources().getIdentifier(DARK_THEME_NAME, "bool", context.getPackageName());
        return id != 0 && context.getResources().getBoolean(id);
    }
}
