/*
 * Declares the blog calls of the SAPI: reads of the blog, of its posts and of a post's items, plus
 * saves and a delete, each returning the server's envelope as a Retrofit Call.
 */
package com.gallavio.sapi;

import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.blog.BlogPostIDsWrapper;
import com.gallavio.sapi.models.blog.BlogPostPostItemsWrapper;
import com.gallavio.sapi.models.blog.BlogPostsWrapper;
import com.gallavio.sapi.models.blog.BlogWrapper;
import com.gallavio.sapi.models.blog.SingleBlogPostWrapper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface BlogSapi {

    @GET("/sapi/blog?action=get")
    Call<BaseApiWrapper<BlogWrapper>> getBlog();

    @GET("/sapi/blog/post?action=get")
    Call<BaseApiWrapper<BlogPostsWrapper>> getBlogPost();

    /**
     * Adds a cursor query parameter to the same endpoint; Retrofit leaves it out when null, which
     * makes this call equal to the form above.
     */
    @GET("/sapi/blog/post?action=get")
    Call<BaseApiWrapper<BlogPostsWrapper>> getBlogPost(@Query("cursor") String cursor);

    @GET("/sapi/blog/post?action=get-items")
    Call<BaseApiWrapper<BlogPostPostItemsWrapper>> getBlogPostItems(@Query("id") Long postId);

    /**
     * Saves send the object in the same envelope type that they return.
     */
    @POST("/sapi/blog?action=save")
    Call<BaseApiWrapper<BlogWrapper>> saveBlog(@Body BaseApiWrapper<BlogWrapper> blog);

    @POST("/sapi/blog/post?action=save")
    Call<BaseApiWrapper<SingleBlogPostWrapper>> saveBlogPost(@Body BaseApiWrapper<SingleBlogPostWrapper> blogPost);

    /**
     * The post IDs travel in the request envelope; the reply carries a plain string payload.
     */
    @POST("/sapi/blog/post?action=delete")
    Call<BaseApiWrapper<String>> deleteBlogPost(@Body BaseApiWrapper<BlogPostIDsWrapper> ids);
}
