/*
 * Builds a centered message and a retry button in code, with texts from the localization keys.
 * Pressing retry closes the screen with RESULT_OK; leaving by back keeps the activity's default
 * result, RESULT_CANCELED.
 */
package com.gallavio.ui.webview;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;

/**
 * Shown when a web page of the service cannot be loaded: on return the opener loads the page
 * again.
 */
public class WebViewErrorScreen extends ScreenBasicFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The localization is read once and used for both texts.
        Localization localization = AppInitializer.i(this).getLocalization();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 16 density-independent pixels turned into pixels and truncated: at density 2.0 the
        // padding is 32 pixels, at 1.5 it is 24.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(localization.getLanguage("webview_error_message"));
        layout.addView(message);

        Button retry = new Button(this);
        retry.setText(localization.getLanguage("webview_error_retry"));
        retry.setOnClickListener(v -> {
            // RESULT_OK is how the opener learns that retry was pressed; it must be set before
            // finish to reach it.
            setResult(Activity.RESULT_OK);
            finish();
        });
        layout.addView(retry);
        setContentView(layout);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WEBVIEW_ERROR_SCREEN_ID;
    }
}
