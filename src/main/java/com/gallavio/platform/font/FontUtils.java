/*
 * Loads typefaces from the app's assets through a process-wide cache keyed by asset path, and
 * applies the custom title font to a toolbar's title when the customization enables it. The
 * toolbar change is posted to the view's queue, so it takes effect on the UI thread after the call
 * returns.
 */
package com.gallavio.platform.font;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.util.Hashtable;

public class FontUtils {

    private static final String TAG_LOG = FontUtils.class.getSimpleName();
    public static final String CUSTOM_FONT_PATH = "customFont.ttf";
    public static final String CUSTOM_TITLE_FONT_PATH = "customTitleFont.ttf";
    /**
     * Hashtable synchronizes each get and put; failed loads are never stored, so a missing asset
     * is retried on every call.
     */
    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    public static Typeface getTypeface(String path, Context context) {
        Typeface tf = fontCache.get(path);
        if(tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), path);
            }
            catch (Exception e) {
                // Returns null on failure, so callers such as the toolbar code may receive no
                // typeface.
                return null;
            }
            fontCache.put(path, tf);
        }
        return tf;
    }

    public static void setToolbarCustomFont(Toolbar toolbar, Context context) {
        if (toolbar == null) {
            return;
        }

        // Requires the Controller singleton and its customization to be ready before any toolbar
        // is styled.
        boolean shouldUseCustomTitleFont =  Controller.getInstance().getCustomization().isUsingCustomTitleFont();

        if (!shouldUseCustomTitleFont) {
            return;
        }

        Log.debug(TAG_LOG,"ToolBar custom font is used.");

        TextView toolbarTitle = null;

        // The first TextView child is taken as the title; later TextViews are ignored.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);

            if (view instanceof TextView) {
                toolbarTitle = (TextView) view;
                Log.error(TAG_LOG,"found textview!");
                break;
            }
        }

        if (toolbarTitle != null) {
            // May be null if the asset failed to load, in which case setTypeface falls back to the
            // default typeface.
            final Typeface face = FontUtils.getTypeface(FontUtils.CUSTOM_TITLE_FONT_PATH, context);
            final TextView finalToolbarTitle = toolbarTitle;
            // Posting defers the change to the toolbar's message queue, so it runs on the UI
            // thread after this method returns.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    finalToolbarTitle.setTypeface(face);
                }
            });
        } else {
            Log.info(TAG_LOG,"unable to find textview in title, not applying custom font");
        }
    }

}
