/*
 * Declares the blog operations, each returning a BaseApiWrapper that holds either data or an
 * error. They cover reading the blog, listing posts with or without a cursor, listing the items of
 * a post, saving a blog or a post, and deleting posts by id.
 */
package com.gallavio.sapi.client;

import com.gallavio.sapi.SapiClientException;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.blog.Blog;
import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.sapi.models.blog.BlogWrapper;
import com.gallavio.sapi.models.media.Item;

import java.io.IOException;
import java.util.List;

public interface IBlogClient {

    BaseApiWrapper<Blog> getBlog() throws IOException, SapiClientException;

    BaseApiWrapper<BlogWrapper> getBlogInfo() throws IOException, SapiClientException;

    BaseApiWrapper<List<BlogPost>> getBlogPost() throws IOException, SapiClientException;

    /**
     * Takes the cursor from an earlier result's envelope to continue the listing.
     */
    BaseApiWrapper<List<BlogPost>> getBlogPost(String cursor) throws IOException, SapiClientException;

    BaseApiWrapper<List<Item>> getBlogPostItems(Long postId) throws IOException, SapiClientException;

    BaseApiWrapper<Blog> saveBlog(Blog blog) throws IOException, SapiClientException;

    BaseApiWrapper<BlogPost> saveBlogPost(BlogPost blogPost) throws IOException, SapiClientException;

    BaseApiWrapper<List<Long>> deleteBlogPosts(List<Long> ids) throws IOException, SapiClientException;
}
