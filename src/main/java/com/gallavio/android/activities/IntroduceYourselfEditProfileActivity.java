package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.IntroduceYourselfUtil;
import com.jazz.androidsync.R;

/**
 * Asks a user without a name to introduce herself (name and picture) before a social action:
 * joining a family or a shared album, acting on an album, setting up the blog. The caller gets
 * RESULT_OK once the profile is saved.
 */
public class IntroduceYourselfEditProfileActivity extends AbstractEditProfileActivity {

    public static final String REASON_SETUP_BLOG = "setup_blog";

    public static Intent getIntentForSetupBlog(Context context) {
        Intent intent = new Intent(context, IntroduceYourselfEditProfileActivity.class);
        intent.putExtra(IntroduceYourselfUtil.EXTRA_REASON, REASON_SETUP_BLOG);
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menuid_edit_profile_confirm) {
            return super.onOptionsItemSelected(item);
        }
        basicPersonalInfoFragment.getController().checkFieldsAndSaveIfValid(() -> {
            setResult(Activity.RESULT_OK);
            finish();
        });
        return true;
    }

    /**
     * The title tells why the user is asked: introduce_yourself_title__<reason>, else introduce_yourself_title.
     */
    @Override
    protected String getTitleString() {
        String reason = getIntent().getStringExtra(IntroduceYourselfUtil.EXTRA_REASON);
        return Controller.getInstance().getLocalization()
                .getLanguageWithSuffixes("introduce_yourself_title", reason != null ? reason : "");
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.INTRODUCE_YOURSELF_SCREEN_ID;
    }
}
