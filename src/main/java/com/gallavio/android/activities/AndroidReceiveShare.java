package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.gallavio.android.source.media.MediaShare;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

/**
 * The share target of the app: files (EXTRA_STREAM, one or many), contacts and text (EXTRA_TEXT,
 * named after EXTRA_SUBJECT) shared from other apps are imported into their source and queued for
 * upload. Without a signed-in account the login is shown instead.
 */
public class AndroidReceiveShare extends ScreenBasicFragmentActivity {

    private static final String TAG_LOG = AndroidReceiveShare.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            finish();
            return;
        }
        Controller controller = Controller.getInstance();
        Intent intent = getIntent();
        if (controller.getConfiguration().isCredentialsCheckPending()) {
            Log.info(TAG_LOG, "Share received without a signed-in account: showing the login");
            controller.getDisplayManager().showScreen(Controller.ScreenID.SPLASH_SCREEN_ID);
            finish();
            return;
        }
        if (intent.getExtras() == null) {
            Log.error(TAG_LOG, "Nothing shared");
            finish();
            return;
        }
        new MediaShare(this, controller, intent, this, intent.getStringExtra(Intent.EXTRA_SUBJECT)).execute();
    }

    /**
     * Called by MediaShare when the shared content has been imported.
     */
    public void onShareComplete(Intent intent) {
        Log.info(TAG_LOG, "Share imported: " + intent.getAction());
        finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.RECEIVE_SHARE_SCREEN_ID;
    }
}
