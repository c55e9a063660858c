/*
 * Builds its content frame in code and puts the blog post list fragment into it only once, reusing
 * the fragment the system restores after recreation; the toolbar's home button acts as back.
 */
package com.gallavio.ui.blog.listpost;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.gallavio.ui.common.BasicFragmentActivity;
import com.gallavio.ui.util.ActivityUtils;
import com.jazz.androidsync.R;

/**
 * The user's blog: hosts the list of the blog posts, which sets up its own toolbar.
 */
public class MainBlogActivity extends BasicFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrame = new FrameLayout(this);
        // The id lets the fragment manager restore the fragment into this frame and find it there.
        contentFrame.setId(R.id.content_frame);
        setContentView(contentFrame);

        BlogPostListFragment blogPostListFragment = (BlogPostListFragment)
                getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Null only on first creation; after a rotation the restored fragment is found, and adding
        // again would stack a second list.
        if (blogPostListFragment == null) {
            blogPostListFragment = BlogPostListFragment.newInstance();
            ActivityUtils.addFragmentToActivity(getSupportFragmentManager(), blogPostListFragment, R.id.content_frame);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
