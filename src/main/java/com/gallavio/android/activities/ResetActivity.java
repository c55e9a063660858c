/*
 * Looks up the source plugin by the intent's source id, asks the user to confirm, and on yes runs
 * the reset and the refresh on an IO thread. Either outcome finishes the activity on the main
 * thread. The subscription sits in cd(), so it is disposed if the activity is destroyed first.
 */
package com.gallavio.android.activities;

import android.os.Bundle;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * Resets the source of extra source_id after the user confirms: the source plugin forgets its sync
 * anchor, status and local data, then a refresh of that source brings everything back from scratch.
 */
public class ResetActivity extends ScreenBasicFragmentActivity {

    private static final String TAG_LOG = ResetActivity.class.getSimpleName();

    public static final String EXTRA_SOURCE_ID = "source_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Controller controller = Controller.getInstance();
        Localization localization = controller.getLocalization();
        // A missing extra defaults to -1. Whenever no plugin comes back, the activity logs and
        // closes.
        SourcePlugin sourcePlugin = controller.getRefreshablePluginManager()
                .getSourcePlugin(getIntent().getIntExtra(EXTRA_SOURCE_ID, -1));
        if (sourcePlugin == null) {
            Log.error(TAG_LOG, "No source to reset");
            finish();
            return;
        }
        setTitle(localization.getLanguage("reset_open_activity"));
        // The question is asked only on first creation, so a recreated activity does not ask it
        // again from here.
        if (savedInstanceState == null) {
            controller.getDisplayManager().askYesNoQuestion(this,
                    localization.getLanguageWithSource("reset_confirmation_message", sourcePlugin.getTag()),
                    () -> reset(sourcePlugin), this::finish, 0);
        }
    }

    private void reset(SourcePlugin sourcePlugin) {
        cd().add(Completable.fromAction(() -> {
                    Log.info(TAG_LOG, "Resetting source " + sourcePlugin.getTag());
                    // The reset runs before the refresh is scheduled, so the refresh starts from
                    // the cleared state.
                    sourcePlugin.reset();
                    ArrayList<Integer> sourceIds = new ArrayList<>();
                    sourceIds.add(sourcePlugin.getId());
                    PlatformFactory.createRefreshScheduler().schedule(true, sourceIds);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finish, e -> {
                    Log.error(TAG_LOG, "Failed to reset source " + sourcePlugin.getTag(), e);
                    finish();
                }));
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.RESET_SCREEN_ID;
    }
}
