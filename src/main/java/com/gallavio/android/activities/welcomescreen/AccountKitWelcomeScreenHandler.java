/*
 * Supplies its overlay layout to the welcome screen's stub and leaves handleView empty, so this
 * handler attaches no listeners to the inflated controls.
 */
package com.gallavio.android.activities.welcomescreen;

import android.app.Activity;
import android.view.View;

import com.jazz.androidsync.R;

public class AccountKitWelcomeScreenHandler extends WelcomeScreenHandler {

    public AccountKitWelcomeScreenHandler(Activity activity) {
        super(R.layout.lay_accountkit_welcome_overlay, activity);
    }

    @Override
    public void handleView(View view) {

    }
}
