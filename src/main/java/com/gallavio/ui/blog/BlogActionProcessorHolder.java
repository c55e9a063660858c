/*
 * Turns a stream of blog screen actions into a stream of results. It splits the stream by action
 * type, runs each kind through its own transformer, and merges what they emit back into one
 * stream. Each transformer that calls BlogDomain does its work on the io scheduler and delivers on
 * the Android main thread. Each also turns errors into failure results, so one failed request does
 * not end the merged stream. The public actionProcessor is the entry point, and the private
 * transformers are reached through it.
 */
package com.gallavio.ui.blog;

import com.gallavio.domain.blog.BlogDomain;
import com.gallavio.domain.blog.entity.BlogEntity;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class BlogActionProcessorHolder {

    /**
     * Field initialisers run before the constructor body assigns this, but the transformer lambdas
     * read it only when an action arrives, so it is set by then.
     */
    private BlogDomain blogDomain;

    public BlogActionProcessorHolder(BlogDomain blogDomain) {
        this.blogDomain = blogDomain;
    }

    /**
     * publish subscribes to the incoming actions once and shares them, so each of the nine ofType
     * branches sees every action without a separate upstream subscription. The branches name
     * fields declared further down, which works because the lambda reads them only when the
     * transformer is applied. Results from different branches interleave in emission order, and an
     * action matching none of the listed classes yields no result.
     */
    public ObservableTransformer<BlogAction, BlogResult> actionProcessor =
            actions -> actions.publish(shared ->
                    Observable.merge(
                            new ArrayList<Observable<? extends BlogResult>>() {{
                                add(shared.ofType(BlogAction.LoadAllBlogInfo.class).compose(loadPostsProcessor));
                                add(shared.ofType(BlogAction.LoadMorePosts.class).compose(loadMorePostsProcessor));
                                add(shared.ofType(BlogAction.ShareBlog.class).compose(shareBlogProcessor));
                                add(shared.ofType(BlogAction.ActionCompleted.class).compose(actionCompletedProcessor));
                                add(shared.ofType(BlogAction.DeleteBlogposts.class).compose(deleteBlogpostsProcessor));
                                add(shared.ofType(BlogAction.SavePost.class).compose(saveBlogPostProcessor));
                                add(shared.ofType(BlogAction.RefreshPostsList.class).compose(refreshPostsListProcessor));
                                add(shared.ofType(BlogAction.LoadPostItems.class).compose(loadPostItems));
                                add(shared.ofType(BlogAction.SaveBlog.class).compose(saveBlogProcessor));
                            }}));

    /**
     * Emits inProgress first, then the load's outcome. An empty blog lookup is replaced by the
     * BlogEntity.blogNotPresent sentinel, which the map then detects by reference identity and
     * turns into blogNotPresent(); any other entity becomes success. Because startWith comes after
     * observeOn, inProgress is emitted at once on the thread that delivered the action, not on the
     * main thread. flatMap lets overlapping loads run together, so their results may interleave.
     */
    private ObservableTransformer<BlogAction.LoadAllBlogInfo, BlogResult.LoadAllBlogInfoResult> loadPostsProcessor =
            actions -> actions.flatMap(action ->
                    blogDomain.getBlog()
                            .defaultIfEmpty(BlogEntity.blogNotPresent)
                            .toObservable()
                            .map(blogEntity -> {
                                if(blogEntity == BlogEntity.blogNotPresent) {
                                    return BlogResult.LoadAllBlogInfoResult.blogNotPresent();
                                }
                                return BlogResult.LoadAllBlogInfoResult.success(blogEntity);
                            })
                            .onErrorReturn(BlogResult.LoadAllBlogInfoResult::failure)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .startWith(BlogResult.LoadAllBlogInfoResult.inProgress()));

    /**
     * Reloads with the no-argument getBlogPost and, unlike the initial load, emits no in-progress
     * result, only success or failure.
     */
    private ObservableTransformer<BlogAction.RefreshPostsList, BlogResult.RefreshPostsListResult> refreshPostsListProcessor =
            actions -> actions.flatMap(action ->
                    blogDomain.getBlogPost()
                            .map(BlogResult.RefreshPostsListResult::success)
                            .onErrorReturn(BlogResult.RefreshPostsListResult::failure)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()));

    /**
     * Passes the action's cursor to the domain, and the result carries the returned page's posts
     * together with the cursor that came with it.
     */
    private ObservableTransformer<BlogAction.LoadMorePosts, BlogResult.LoadMorePostResult> loadMorePostsProcessor =
            actions -> actions.flatMap(action ->
                    blogDomain.getBlogPost(action.cursor())
                            .map(BlogResult.LoadMorePostResult::success)
                            .onErrorReturn(BlogResult.LoadMorePostResult::failure)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()));

    /**
     * Looks up the blog URL to share; a failed lookup becomes ShareBlogResult.failure instead of
     * an error signal.
     */
    private ObservableTransformer<BlogAction.ShareBlog, BlogResult.ShareBlogResult> shareBlogProcessor =
            actions -> actions.flatMap(action ->
                    blogDomain.getBlogUrl()
                            .map(BlogResult.ShareBlogResult::success)
                            .onErrorReturn(BlogResult.ShareBlogResult::failure)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()));

    /**
     * The SUCCESS result carries whatever list deleteBlogPosts emits, not the list taken from the
     * action.
     */
    private ObservableTransformer<BlogAction.DeleteBlogposts, BlogResult.DeleteBlogPostResult> deleteBlogpostsProcessor =
            actions -> actions.flatMap(action ->
                    blogDomain.deleteBlogPosts(action.blogPosts())
                            .map(BlogResult.DeleteBlogPostResult::delete)
                            .onErrorReturn(BlogResult.DeleteBlogPostResult::failure)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()));

    /**
     * Emits SavePostResult.inProgress before the save runs, then success with the post the domain
     * emitted, or failure.
     */
    private ObservableTransformer<BlogAction.SavePost, BlogResult.SavePostResult> saveBlogPostProcessor =
            actions -> actions.flatMap(action ->
                    blogDomain.saveBlogPost(action.blogPostToSave())
                            .map(BlogResult.SavePostResult::success)
                            .onErrorReturn(BlogResult.SavePostResult::failure)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .startWith(BlogResult.SavePostResult.inProgress()));

    /**
     * Needs no domain call or scheduler: each action maps straight to a new ActionCompletedResult,
     * emitted synchronously.
     */
    private ObservableTransformer<BlogAction.ActionCompleted, BlogResult.ActionCompletedResult> actionCompletedProcessor =
            actions -> actions.flatMap(action ->
                    Observable.just(BlogResult.ActionCompletedResult.create()));

    /**
     * Only the post's id reaches the domain, so action.blogPost() must be non-null here.
     */
    private ObservableTransformer<BlogAction.LoadPostItems, BlogResult.LoadPostItemsResult> loadPostItems =
            actions -> actions.flatMap(action ->
                    blogDomain.getBlogPostItems(action.blogPost().getId())
                            .map(BlogResult.LoadPostItemsResult::success)
                            .onErrorReturn(BlogResult.LoadPostItemsResult::failure)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()));

    /**
     * Emits SaveBlogResult.inProgress before the save runs, then success with the Blog the domain
     * emitted, or failure with its error.
     */
    private ObservableTransformer<BlogAction.SaveBlog, BlogResult.SaveBlogResult> saveBlogProcessor =
            actions -> actions.flatMap(action ->
                    blogDomain.saveBlog(action.blogToSave())
                            .map(BlogResult.SaveBlogResult::success)
                            .onErrorReturn(BlogResult.SaveBlogResult::failure)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .startWith(BlogResult.SaveBlogResult.inProgress()));
}
