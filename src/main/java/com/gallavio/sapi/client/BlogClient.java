/*
 * Wraps the blog endpoints of a BlogSapi service that the authenticated REST provider creates,
 * running each call synchronously with execute. Every method maps the response into a
 * BaseApiWrapper that holds either data or an ErrorWrapper. A successful response with data yields
 * the unwrapped payload. An HTTP failure yields an error built from the status code and reason. A
 * successful response without data yields the error from the body or, if the body has none, one
 * built from the status. The save and delete methods first wrap their argument in the same
 * envelope type the service uses, and network failures propagate from execute as IOException.
 */
package com.gallavio.sapi.client;

import com.gallavio.sapi.BlogSapi;
import com.gallavio.sapi.IAuthenticatedRestProvider;
import com.gallavio.sapi.SapiClientException;
import com.gallavio.sapi.logger.Logger;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.ErrorWrapper;
import com.gallavio.sapi.models.blog.Blog;
import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.sapi.models.blog.BlogPostIDsWrapper;
import com.gallavio.sapi.models.blog.BlogPostPostItemsWrapper;
import com.gallavio.sapi.models.blog.BlogPostsWrapper;
import com.gallavio.sapi.models.blog.BlogWrapper;
import com.gallavio.sapi.models.blog.SingleBlogPostWrapper;
import com.gallavio.sapi.models.media.Item;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class BlogClient implements IBlogClient {

    private static final String TAG_LOG = BlogClient.class.getSimpleName();

    private final BlogSapi sapiService;

    public BlogClient(IAuthenticatedRestProvider restProvider) {
        // The service is created once here and reused by every method of this instance.
        this.sapiService = restProvider.createAuthenticatedRestService(BlogSapi.class);
    }

    @Override
    public BaseApiWrapper<Blog> getBlog() throws IOException, SapiClientException {
        Logger.debug(TAG_LOG, "getBlog was called");
        Response<BaseApiWrapper<BlogWrapper>> response = sapiService.getBlog().execute();
        // All three conditions are needed for the data path; for example, a 200 response whose
        // body has null data but an error object falls through to the last branch and returns that
        // error.
        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
            Blog blog = response.body().getData().getBlog();
            return new BaseApiWrapper<>(blog, null);
        } else if (!response.isSuccessful()) {
            // Only HTTP status information is available here, so the error code is the numeric
            // status as text.
            ErrorWrapper error = getHttpError(response);
            Logger.error(TAG_LOG, "Error while getBlog method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);
        } else {
            ErrorWrapper error = getBodyError(response);
            Logger.error(TAG_LOG, "Error while getBlog method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);
        }
    }

    @Override
    public BaseApiWrapper<BlogWrapper> getBlogInfo() throws IOException, SapiClientException {
        Logger.debug(TAG_LOG, "getBlog was called");
        // Calls the same endpoint as getBlog, but returns the whole BlogWrapper instead of the
        // Blog inside it.
        Response<BaseApiWrapper<BlogWrapper>> response = sapiService.getBlog().execute();
        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
            return new BaseApiWrapper<>(response.body().getData(), null);
        } else if (!response.isSuccessful()) {
            ErrorWrapper error = getHttpError(response);
            Logger.error(TAG_LOG, "Error while getBlog method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);
        } else {
            ErrorWrapper error = getBodyError(response);
            Logger.error(TAG_LOG, "Error while getBlog method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);

        }
    }

    /**
     * A 404 response with reason "Not Found" becomes an ErrorWrapper with code "404" and that
     * reason as its message.
     */
    private ErrorWrapper getHttpError(Response response) {
        ErrorWrapper errorWrapper = new ErrorWrapper();
        errorWrapper.setCode(String.valueOf(response.code()));
        errorWrapper.setMessage(response.message());
        return errorWrapper;
    }

    /**
     * Returns the error carried in the body, or an error built from the HTTP status when the body
     * is empty or carries no error.
     */
    private ErrorWrapper getBodyError(Response<? extends BaseApiWrapper<?>> response) {
        BaseApiWrapper<?> body = response.body();
        if (body != null && body.getError() != null) {
            return body.getError();
        }
        // Reached when a successful response has no body, or has a body without an error; for a
        // 204 response the resulting code is "204".
        return getHttpError(response);
    }

    @Override
    public BaseApiWrapper<List<BlogPost>> getBlogPost() throws IOException, SapiClientException {
        Logger.debug(TAG_LOG, "getBlogPost was called");
        // Both overloads share handleBlogPostResponse and differ only in whether a cursor is
        // passed to the service.
        return handleBlogPostResponse(sapiService.getBlogPost().execute());
    }

    @Override
    public BaseApiWrapper<List<BlogPost>> getBlogPost(String cursor) throws IOException, SapiClientException {
        Logger.debug(TAG_LOG, "getBlogPost was called");
        return handleBlogPostResponse(sapiService.getBlogPost(cursor).execute());
    }

    private BaseApiWrapper<List<BlogPost>> handleBlogPostResponse(Response<BaseApiWrapper<BlogPostsWrapper>> response) {
        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
            List<BlogPost> posts = response.body().getData().getBlogPosts();

            BaseApiWrapper<List<BlogPost>> wrapper = new BaseApiWrapper<>(posts, null);
            // Copies the cursor from the response envelope onto the result so the caller can hand
            // it back to getBlogPost(String).
            wrapper.setCursor(response.body().getCursor());
            return wrapper;

        } else if (!response.isSuccessful()) {
            ErrorWrapper error = getHttpError(response);
            Logger.error(TAG_LOG, "Error while getBlog method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);
        } else {
            ErrorWrapper error = getBodyError(response);
            Logger.error(TAG_LOG, "Error while getBlog method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);
        }
    }

    @Override
    public BaseApiWrapper<List<Item>> getBlogPostItems(Long postId) throws IOException, SapiClientException {
        Logger.debug(TAG_LOG, "getBlogPostItems was called");
        Response<BaseApiWrapper<BlogPostPostItemsWrapper>> response = sapiService.getBlogPostItems(postId).execute();
        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
            // Only the item list is taken from the data; no cursor is copied here, unlike
            // handleBlogPostResponse.
            List<Item> items = response.body().getData().getItems();

            return new BaseApiWrapper<>(items, null);

        } else if (!response.isSuccessful()) {
            ErrorWrapper error = getHttpError(response);
            Logger.error(TAG_LOG, "Error while getBlog method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);
        } else {
            ErrorWrapper error = getBodyError(response);
            Logger.error(TAG_LOG, "Error while getBlog method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);
        }
    }

    @Override
    public BaseApiWrapper<Blog> saveBlog(Blog blog) throws IOException, SapiClientException {
        Logger.debug(TAG_LOG, "saveBlog was called");

        // Wraps the blog in BlogWrapper and then in a BaseApiWrapper with no error, which is the
        // request body shape saveBlog sends.
        BlogWrapper blogWrapper = new BlogWrapper();
        blogWrapper.setBlog(blog);
        BaseApiWrapper<BlogWrapper> apiWrapper = new BaseApiWrapper<>(blogWrapper, null);

        Response<BaseApiWrapper<BlogWrapper>> response = sapiService.saveBlog(apiWrapper).execute();
        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
            // Returns the Blog from the response body rather than the argument that was passed in.
            Blog blogRemote = response.body().getData().getBlog();
            return new BaseApiWrapper<>(blogRemote, null);
        } else if (!response.isSuccessful()) {
            ErrorWrapper error = getHttpError(response);
            Logger.error(TAG_LOG, "Error while getBlog method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);
        } else {
            ErrorWrapper error = getBodyError(response);
            Logger.error(TAG_LOG, "Error while getBlog method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);
        }
    }

    @Override
    public BaseApiWrapper<BlogPost> saveBlogPost(BlogPost blogPost) throws IOException, SapiClientException {
        Logger.debug(TAG_LOG, "saveBlog was called");

        // The post goes into a SingleBlogPostWrapper, and the result is read back through
        // getBlogPost on the response data.
        SingleBlogPostWrapper blogPostWrapper = new SingleBlogPostWrapper();
        blogPostWrapper.setBlogposts(blogPost);
        BaseApiWrapper<SingleBlogPostWrapper> apiWrapper = new BaseApiWrapper<>(blogPostWrapper, null);

        Response<BaseApiWrapper<SingleBlogPostWrapper>> response = sapiService.saveBlogPost(apiWrapper).execute();
        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
            BlogPost blogPostRemote = response.body().getData().getBlogPost();
            return new BaseApiWrapper<>(blogPostRemote, null);
        } else if (!response.isSuccessful()) {
            ErrorWrapper error = getHttpError(response);
            Logger.error(TAG_LOG, "Error while getBlog method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);
        } else {
            ErrorWrapper error = getBodyError(response);
            Logger.error(TAG_LOG, "Error while getBlog method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);
        }
    }

    @Override
    public BaseApiWrapper<List<Long>> deleteBlogPosts(List<Long> ids) throws IOException, SapiClientException {
        Logger.debug(TAG_LOG, "deleteBlogPosts was called");

        BlogPostIDsWrapper blogPostsIDWrapper = new BlogPostIDsWrapper();
        blogPostsIDWrapper.setBlogposts(ids);
        BaseApiWrapper<BlogPostIDsWrapper> apiWrapper = new BaseApiWrapper<>(blogPostsIDWrapper, null);

        Response<BaseApiWrapper<String>> response = sapiService.deleteBlogPost(apiWrapper).execute();
        // Delete success depends on the body's success field being non-null, not on data. The
        // returned data is the id list that was sent, not a list read from the server.
        if (response.isSuccessful() && response.body() != null && response.body().getSuccess() != null) {
            return new BaseApiWrapper<>(ids, null);
        } else if (!response.isSuccessful()) {
            ErrorWrapper error = getHttpError(response);
            Logger.error(TAG_LOG, "Error while getBlog method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);
        } else {
            ErrorWrapper error = getBodyError(response);
            Logger.error(TAG_LOG, "Error while getBlog method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);
        }
    }
}
