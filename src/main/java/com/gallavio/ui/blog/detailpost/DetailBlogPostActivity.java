/*
 * Hosts the blog-post detail fragment in one of three modes: creating a new post, opening an
 * existing one, or editing it. Callers build a Config and pass it through newIntent, which stores
 * it as a serializable extra. The fragment reads that extra back from this activity's intent in
 * its own onCreate. The activity only sets up the layout, title and Up button, and adds the
 * fragment once.
 */
package com.gallavio.ui.blog.detailpost;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.ui.common.BasicFragmentActivity;
import com.gallavio.ui.util.ActivityUtils;
import com.gallavio.util.JsonParserImpl;
import com.jazz.androidsync.R;

import java.io.Serializable;

public class DetailBlogPostActivity extends BasicFragmentActivity {

    /**
     * Serializable so that it can travel as an Intent extra. An opened post is kept as a JSON
     * string, so the config holds only strings, an enum and an int.
     */
    public static class Config implements Serializable {
        /**
         * No constructor produces EDIT_BLOG_POST. The fragment switches to that mode itself when
         * the user picks edit on an opened post.
         */
        public enum Mode {NEW_BLOG_POST, OPEN_BLOG_POST, EDIT_BLOG_POST}

        private final Mode mode;
        @Nullable
        private final String itemGuidToAdd;
        @Nullable
        private final String blogPostObjectToOpen;
        private final int blogpostclientdescriptionlimit;

        /**
         * New-post mode. The GUID names the media item to attach, and the fragment later parses it
         * with Long.valueOf when publishing, so it must be a decimal number.
         */
        public Config(String itemGuidToAdd, int blogpostclientdescriptionlimit) {
            mode = Mode.NEW_BLOG_POST;
            this.itemGuidToAdd = itemGuidToAdd;
            this.blogPostObjectToOpen = null;
            this.blogpostclientdescriptionlimit = blogpostclientdescriptionlimit;
        }

        /**
         * Open mode. The post is serialized to JSON immediately, so later changes to the passed
         * object do not reach the config.
         */
        public Config(BlogPost blogPost, int blogpostclientdescriptionlimit) {
            mode = Mode.OPEN_BLOG_POST;
            this.itemGuidToAdd = null;
            this.blogPostObjectToOpen = convertToJson(blogPost);
            this.blogpostclientdescriptionlimit = blogpostclientdescriptionlimit;
        }

        public Mode getMode() {
            return mode;
        }

        @Nullable
        public int getBlogpostclientdescriptionlimit() {
            return blogpostclientdescriptionlimit;
        }

        @Nullable
        public String getItemGuidToAdd() {
            return itemGuidToAdd;
        }

        /**
         * Parses the stored JSON on every call, so each call returns a separate BlogPost. Returns
         * null in new-post mode.
         */
        @Nullable
        public BlogPost getBlogPosToOpen() {
            if(blogPostObjectToOpen == null) {
                return null;
            }
            return JsonParserImpl.getNewInstance().fromJson(blogPostObjectToOpen, BlogPost.class);
        }

        private String convertToJson(BlogPost blogPost){
            return JsonParserImpl.getNewInstance().toJson(blogPost);
        }

    }

    private static final String TAG_LOG = "DetailBlogPostActivity";
    /**
     * The extra key concatenates the two strings directly, giving
     * "DetailBlogPostActivityrequest_config".
     */
    public static final String REQUEST_CONFIG = TAG_LOG + "request_config";

    /**
     * The fragment throws if this extra is missing, so this is the expected way to start the
     * activity.
     */
    public static Intent newIntent(Context context, Config config) {
        Intent intent = new Intent(context, DetailBlogPostActivity.class);
        intent.putExtra(REQUEST_CONFIG, config);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_blog_post);

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.title_activity_new_blog_post);

        // After recreation the fragment manager restores the fragment into content_frame. Looking
        // it up first avoids adding a second copy.
        DetailBlogPostFragment newBlogPosttFragment = (DetailBlogPostFragment)
                getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (newBlogPosttFragment == null) {
            newBlogPosttFragment = DetailBlogPostFragment.newInstance();
            ActivityUtils
                    .addFragmentToActivity(getSupportFragmentManager(),
                            newBlogPosttFragment, R.id.content_frame);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes the Up arrow through onBackPressed, so Up and back both end the activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
