/*
 * Shows blog posts in a RecyclerView, picking the video or picture row type from each post's first
 * type entry.
 */
package com.gallavio.ui.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.ui.blog.listpost.BlogPostListIntent;

import io.reactivex.subjects.PublishSubject;

import java.util.List;

public class BlogPostAdapter extends RecyclerViewAdapter<BlogPost> {

    public static final int VIEW_TYPE_PICTURE = 1;
    public static final int VIEW_TYPE_VIDEO = 2;

    public BlogPostAdapter(List<BlogPost> currentList, Fragment fragment, RecyclerView recyclerView, PublishSubject<BlogPostListIntent> blogPublicSubject) {
        super(currentList, BlogPostViewHolderFactory.from(fragment, recyclerView, blogPublicSubject));
    }

    @Override
    public int getItemViewType(int position) {
        BlogPost blogPost = getItemAt(position);
        String category = "";
        // Only the first type counts, and matching is case-sensitive: ["videos", "news"] gives
        // VIEW_TYPE_VIDEO, while ["news", "video"] or ["Video"] gives VIEW_TYPE_PICTURE, as does a
        // null or empty list.
        if(null != blogPost.getTypes() && !blogPost.getTypes().isEmpty()) {
            category = blogPost.getTypes().get(0);
        }
        if("video".equals(category) || "videos".equals(category)) {
            return VIEW_TYPE_VIDEO;
        }

        return VIEW_TYPE_PICTURE;
    }
}
