/*
 * Gives each activity that extends it a base context wrapped by Calligraphy when the app's
 * customization reports a custom font, and the plain context otherwise.
 */
package com.gallavio.ui.common;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.gallavio.android.AndroidCustomization;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BasicFragmentActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(getContextWithCustomFont(context));
    }

    private Context getContextWithCustomFont(Context context) {
        final AndroidCustomization customization = new AndroidCustomization(context);
        if (customization.isUsingCustomFont()) {
            return CalligraphyContextWrapper.wrap(context);
        }

        return context;
    }
}
