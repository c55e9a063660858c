/*
 * Starts and hosts one MediaItemPreviewFragment for a single media item, passed in the intent as a
 * Config extra. getIntent builds that intent. onCreate reuses the fragment that the fragment
 * manager restored into the container, or adds a new one. The fragment then reads the Config back
 * from this activity's intent.
 */
package com.gallavio.ui.itempreviewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.sapi.models.media.Item;
import com.gallavio.ui.util.ActivityUtils;
import com.gallavio.util.JsonParserImpl;
import com.jazz.androidsync.R;

import java.io.Serializable;

public class MediaItemPreviewActivity extends BaseItemPreviewerActivity {

    private static final String TAG_LOG = "MediaItemPreviewActivity";
    /**
     * Extra key derived from TAG_LOG, giving "MediaItemPreviewActivity_config"; the fragment reads
     * the extra with the same constant.
     */
    public static final String REQUEST_CONFIG = TAG_LOG + "_config";
    private BasicFragment currentFragment;

    public static Intent getIntent(Context callerContext, Config config) {
        Intent intent = new Intent(callerContext, MediaItemPreviewActivity.class);
        intent.putExtra(REQUEST_CONFIG, config);
        return intent;
    }

    /**
     * Holds the item as JSON text, so only a String is serialized into the intent. Each getItem
     * call parses that text again into a new Item.
     */
    public static class Config implements Serializable {

        private String jsonOfItemObject;

        public static Config createForItem(Item item) {
            return new Config(item);
        }

        private Config(Item item) {
            this.jsonOfItemObject = JsonParserImpl.getNewInstance().toJson(item);
        }

        public Item getItem() {
            return JsonParserImpl.getNewInstance().fromJson(jsonOfItemObject, Item.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty title leaves the toolbar without text, next to the up arrow.
        setTitle("");

        MediaItemPreviewFragment previewFragment =
                (MediaItemPreviewFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.preview_fragment_container);
        // After recreation the fragment manager has already re-added the fragment, so a new one is
        // added only when the container is empty.
        if (previewFragment == null) {
            previewFragment = MediaItemPreviewFragment.newInstance();
            ActivityUtils.addFragmentToActivity(
                    getSupportFragmentManager(),
                    previewFragment,
                    R.id.preview_fragment_container
            );
        }

        // Returned by getCurrentFragment so the base activity can check it for ShareMenuHandler.
        this.currentFragment = previewFragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in setupToolbars behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return null;
    }

    @Override
    protected BasicFragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_media_item_preview;
    }
}
