/*
 * Exposes blog reads and writes as RxJava sources, each wrapping one blocking call on the injected
 * IBlogClient. Every interface method delegates to a private builder that wraps a Callable in
 * Maybe.fromCallable or Observable.fromCallable and moves it onto the io scheduler. No request is
 * made until a subscriber arrives, and the request runs again on each new subscription. Each
 * callable unwraps the BaseApiWrapper: its data is emitted, while an error becomes a
 * SapiClientException delivered through onError. The two blog lookups return Maybe so that a
 * missing blog can complete empty instead of failing.
 */
package com.gallavio.dal;

import com.gallavio.sapi.SapiClientException;
import com.gallavio.sapi.client.IBlogClient;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.blog.Blog;
import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.sapi.models.blog.BlogPostCursorList;
import com.gallavio.sapi.models.blog.BlogWrapper;
import com.gallavio.sapi.models.media.Item;
import com.gallavio.util.Log;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

public class BlogRepository implements IBlogRepository {

    private static final String TAG_LOG = BlogRepository.class.getSimpleName();
    /**
     * Server error code that getBlogFromServer and getBlogInfoFromServer treat as no blog existing
     * yet, turning it into an empty completion instead of an error.
     */
    private final static String BLOG_DOES_NOT_EXIST_API_ERROR = "BLG-1001";

    /**
     * Client used by every request; the repository keeps no other state, so nothing is cached here
     * and each subscription hits the server.
     */
    protected IBlogClient blogClient;

    public BlogRepository(IBlogClient blogClient) {
        this.blogClient = blogClient;
    }

    /**
     * Emits the blog, completes empty when the server reports that none exists, or errors for any
     * other server failure; see getBlogFromServer.
     */
    @Override
    public Maybe<Blog> getBlog() {
        return getBlogFromServer();
    }

    @Override
    public Maybe<BlogWrapper> getBlogInfo() {
        return getBlogInfoFromServer();
    }

    @Override
    public Observable<Blog> saveBlog(Blog blog) {
        return saveBlogFromServer(blog);
    }

    @Override
    public Observable<BlogPost> saveBlogPost(BlogPost blogPost) {
        return saveBlogPostFromServer(blogPost);
    }

    @Override
    public Observable<List<Long>> deleteBlogPosts(List<Long> blogPostIds) {
        return deleteBlogPostsFromServer(blogPostIds);
    }

    /**
     * Fetches the first page of posts; pass the cursor from the returned list to
     * getBlogPost(String) to get the following page.
     */
    @Override
    public Observable<BlogPostCursorList> getBlogPost() {
        return getBlogPostFromServer();
    }

    @Override
    public Observable<BlogPostCursorList> getBlogPost(String cursor) {
        return getBlogPostFromServer(cursor);
    }

    @Override
    public Observable<List<Item>> getBlogPostItems(Long blogPostId) {
        return getBlogPostItemsFromServer(blogPostId);
    }

    private Maybe<Blog> getBlogFromServer() {

        // Returning null from a Callable inside Maybe.fromCallable makes the Maybe complete
        // without a value, which is how an absent blog reaches the subscriber.
        Callable<Blog> callable = () -> {
            Log.debug(TAG_LOG, () -> "getting blog from server");

            BaseApiWrapper<Blog> blogWrapper = blogClient.getBlog();
            // Either a server error or missing data leads here, and only an error whose code
            // differs from BLG-1001 is fatal. For example, code BLG-1001, or no error at all with
            // null data, both give an empty Maybe, while any other code fails the subscriber with
            // a SapiClientException carrying that code and message.
            if (blogWrapper.getError() != null || blogWrapper.getData() == null) {
                if (blogWrapper.getError() != null
                        && !blogWrapper.getError().getCode().equals(BLOG_DOES_NOT_EXIST_API_ERROR)) {
                    throw new SapiClientException(
                            blogWrapper.getError().getCode(),
                            blogWrapper.getError().getMessage());
                } else {
                    return null;
                }
            } else {
                return blogWrapper.getData();
            }
        };

        Maybe<Blog> maybe = Maybe.fromCallable(callable);
        // subscribeOn makes the blocking client call run on an io thread at subscription time,
        // whichever thread the caller subscribes from.
        maybe = maybe.subscribeOn(Schedulers.io());
        return maybe;
    }

    private Maybe<BlogWrapper> getBlogInfoFromServer() {

        Callable<BlogWrapper> callable = () -> {
            Log.debug(TAG_LOG, () -> "getting blog from server");

            BaseApiWrapper<BlogWrapper> blogWrapper = blogClient.getBlogInfo();
            if (blogWrapper.getError() != null || blogWrapper.getData() == null) {
                // Unlike getBlogFromServer, this check reads the error code without testing the
                // error for null first, so it relies on the client setting an error whenever data
                // is missing.
                if (!blogWrapper.getError().getCode().equals(BLOG_DOES_NOT_EXIST_API_ERROR)) {
                    throw new SapiClientException(
                            blogWrapper.getError().getCode(),
                            blogWrapper.getError().getMessage());
                } else {
                    return null;
                }
            } else {
                return blogWrapper.getData();
            }
        };

        Maybe<BlogWrapper> maybe = Maybe.fromCallable(callable);
        maybe = maybe.subscribeOn(Schedulers.io());
        return maybe;
    }

    private Observable<Blog> saveBlogFromServer(Blog blog) {

        Callable<Blog> callable = () -> {
            Log.debug(TAG_LOG, () -> "save blog from server");

            BaseApiWrapper<Blog> blogWrapper = blogClient.saveBlog(blog);
            // Saves have no not-found case: any error or missing data is rethrown, so the error's
            // code and message reach the subscriber's onError.
            if (blogWrapper.getError() != null || blogWrapper.getData() == null) {
                throw new SapiClientException(
                        blogWrapper.getError().getCode(),
                        blogWrapper.getError().getMessage());
            } else {
                return blogWrapper.getData();
            }
        };

        // Observable.fromCallable emits exactly one item and completes, or errors; a null return
        // would itself be an error, so failures are signalled by throwing SapiClientException
        // instead.
        Observable<Blog> observable = Observable.fromCallable(callable);
        observable = observable.subscribeOn(Schedulers.io());
        return observable;
    }

    private Observable<BlogPost> saveBlogPostFromServer(BlogPost blogPost) {

        Callable<BlogPost> callable = () -> {
            Log.debug(TAG_LOG, () -> "save blog from server");

            BaseApiWrapper<BlogPost> blogWrapper = blogClient.saveBlogPost(blogPost);
            if (blogWrapper.getError() != null || blogWrapper.getData() == null) {
                throw new SapiClientException(
                        blogWrapper.getError().getCode(),
                        blogWrapper.getError().getMessage());
            } else {
                return blogWrapper.getData();
            }
        };

        Observable<BlogPost> observable = Observable.fromCallable(callable);
        observable = observable.subscribeOn(Schedulers.io());
        return observable;
    }

    private Observable<List<Long>> deleteBlogPostsFromServer(List<Long> blogPostIds) {

        Callable<List<Long>> callable = () -> {
            Log.debug(TAG_LOG, () -> "save blog from server");

            // The emitted list is whatever the server returns as data, not blogPostIds itself.
            BaseApiWrapper<List<Long>> blogWrapper = blogClient.deleteBlogPosts(blogPostIds);
            if (blogWrapper.getError() != null || blogWrapper.getData() == null) {
                throw new SapiClientException(
                        blogWrapper.getError().getCode(),
                        blogWrapper.getError().getMessage());
            } else {
                return blogWrapper.getData();
            }
        };

        Observable<List<Long>> observable = Observable.fromCallable(callable);
        observable = observable.subscribeOn(Schedulers.io());
        return observable;
    }

    private Observable<BlogPostCursorList> getBlogPostFromServer(){

        Callable<BlogPostCursorList> callable = () -> {
            Log.debug(TAG_LOG, () -> "getting blogpost from server");

            BaseApiWrapper<List<BlogPost>> blogPostWrapper = blogClient.getBlogPost();
            if (blogPostWrapper.getError() != null || blogPostWrapper.getData() == null) {
                throw new SapiClientException(
                        blogPostWrapper.getError().getCode(),
                        blogPostWrapper.getError().getMessage());
            } else {
                // Pairs the page of posts with the wrapper's cursor so the caller can request the
                // next page through getBlogPost(String).
                return new BlogPostCursorList(blogPostWrapper.getData(), blogPostWrapper.getCursor());
            }
        };

        Observable<BlogPostCursorList> observable = Observable.fromCallable(callable);
        observable = observable.subscribeOn(Schedulers.io());
        return observable;
    }

    private Observable<BlogPostCursorList> getBlogPostFromServer(String cursor){

        Callable<BlogPostCursorList> callable = () -> {
            Log.debug(TAG_LOG, () -> "getting blogpost from server");

            // The cursor taken from an earlier BlogPostCursorList is passed to the client
            // unchanged to select the next page.
            BaseApiWrapper<List<BlogPost>> blogPostWrapper = blogClient.getBlogPost(cursor);
            if (blogPostWrapper.getError() != null || blogPostWrapper.getData() == null) {
                throw new SapiClientException(
                        blogPostWrapper.getError().getCode(),
                        blogPostWrapper.getError().getMessage());
            } else {
                return new BlogPostCursorList(blogPostWrapper.getData(), blogPostWrapper.getCursor());
            }
        };

        Observable<BlogPostCursorList> observable = Observable.fromCallable(callable);
        observable = observable.subscribeOn(Schedulers.io());
        return observable;
    }

    /**
     * Public, unlike the other builders, so it can be called directly as well as through
     * getBlogPostItems; behaviour is the same either way.
     */
    public Observable<List<Item>> getBlogPostItemsFromServer(Long blogPostId){

        Callable<List<Item>> callable = () -> {
            Log.debug(TAG_LOG, () -> "getting blogpostitems from server");

            BaseApiWrapper<List<Item>> blogPostItemsWrapper = blogClient.getBlogPostItems(blogPostId);
            if (blogPostItemsWrapper.getError() != null || blogPostItemsWrapper.getData() == null) {
                throw new SapiClientException(
                        blogPostItemsWrapper.getError().getCode(),
                        blogPostItemsWrapper.getError().getMessage());
            } else {
                return blogPostItemsWrapper.getData();
            }
        };

        Observable<List<Item>> observable = Observable.fromCallable(callable);
        observable = observable.subscribeOn(Schedulers.io());
        return observable;
    }
}
