/*
 * Creates the blog post row holders for BlogPostAdapter. Both row types inflate the same layout
 * and differ only in the holder class. Each holder gets the shared image loader and URL provider,
 * the recycler view, localization from CompositionRoot, and its own BaseBlogPostAction, which
 * opens a post's detail screen from the hosting fragment.
 */
package com.gallavio.ui.common.adapter;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.ui.DisplayManager;
import com.gallavio.domain.service.IImageUrlProvider;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.ui.blog.detailpost.DetailBlogPostActivity;
import com.gallavio.ui.blog.listpost.BlogPostListIntent;
import com.gallavio.ui.blog.listpost.BlogPostViewHolder;
import com.gallavio.ui.blog.listpost.VideoBlogPostViewHolder;
import com.jazz.androidsync.R;

import io.reactivex.subjects.PublishSubject;

public class BlogPostViewHolderFactory implements BaseViewHolderFactory<BlogPost> {

    private Fragment fragment;
    private PublishSubject<BlogPostListIntent> blogPublicSubject;

    private ImageLoader imageLoader;
    private IImageUrlProvider imageUrlProvider;
    private RecyclerView recyclerView;

    /**
     * Passed to the detail screen's Config along with the post when a post is opened.
     */
    private final static int BLOG_POST_CLIENT_DESCRIPTION_LIMIT = 2000;
    /**
     * Request code for starting the detail screen, so the fragment can tell its result apart in
     * onActivityResult.
     */
    private final static int REQUEST_CODE_ADD_NEW_POST = 901;

    private BlogPostViewHolderFactory(Fragment fragment, RecyclerView recyclerView, PublishSubject<BlogPostListIntent> blogPublicSubject) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.blogPublicSubject = blogPublicSubject;

        // The image loader is taken from the fragment's context once, at construction, and shared
        // by all holders.
        imageLoader = CompositionRoot.getImageLoader(fragment.getContext());
        imageUrlProvider = CompositionRoot.getImageUrlProvider();
    }

    public static BlogPostViewHolderFactory from(Fragment fragment, RecyclerView recyclerView, PublishSubject<BlogPostListIntent> blogPublicSubject) {
        return new BlogPostViewHolderFactory(fragment, recyclerView, blogPublicSubject);
    }

    @Override
    public BaseViewHolder<BlogPost> createViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflated against the parent for its layout params but not attached; RecyclerView adds
        // the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_blog_post, parent, false);
        switch (viewType) {
            case BlogPostAdapter.VIEW_TYPE_PICTURE:
                return createDefaultBlogPost(view);
            case BlogPostAdapter.VIEW_TYPE_VIDEO:
                return createVideoBlogPost(view);
            // Any unknown view type gets the picture holder.
            default:
                return createDefaultBlogPost(view);
        }

    }

    @NonNull
    private BaseViewHolder<BlogPost> createVideoBlogPost(View view) {
        return new VideoBlogPostViewHolder(view, imageUrlProvider, imageLoader,
                BaseBlogPostAction.from(fragment, blogPublicSubject), recyclerView, CompositionRoot.getLocalization());
    }

    @NonNull
    private BaseViewHolder<BlogPost> createDefaultBlogPost(View view) {
        return new BlogPostViewHolder(view, imageUrlProvider, imageLoader,
                BaseBlogPostAction.from(fragment, blogPublicSubject), recyclerView, CompositionRoot.getLocalization());
    }

    /**
     * Row actions handed to each holder; opening a post launches the detail activity for a result
     * through the fragment.
     */
    public static class BaseBlogPostAction implements BlogPostViewHolder.Actions {

        private Fragment fragment;
        private PublishSubject<BlogPostListIntent> blogPublicSubject;
        private DisplayManager displayManager;

        /**
         * Each call makes a new action object bound to the given fragment and subject.
         */
        public static BaseBlogPostAction from(Fragment fragment, PublishSubject<BlogPostListIntent> blogPublicSubject) {
            return new BaseBlogPostAction(fragment, blogPublicSubject);
        }

        private BaseBlogPostAction(Fragment fragment, PublishSubject<BlogPostListIntent> blogPublicSubject) {
            this.fragment = fragment;
            this.blogPublicSubject = blogPublicSubject;
            this.displayManager = CompositionRoot.getDisplayManager();
        }

        @Override
        public void openPost(BlogPost post) {
            DetailBlogPostActivity.Config config = new DetailBlogPostActivity.Config(post, BLOG_POST_CLIENT_DESCRIPTION_LIMIT);
            Intent intent = DetailBlogPostActivity.newIntent(fragment.getActivity(), config);
            // Starting from the fragment rather than its activity makes the result come back to
            // the fragment's onActivityResult with request code 901.
            fragment.startActivityForResult(intent, REQUEST_CODE_ADD_NEW_POST);
        }
    }
}
