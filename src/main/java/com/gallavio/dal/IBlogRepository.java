/*
 * Declares the blog data operations a repository must provide, all asynchronous: lookups that may
 * find nothing return Maybe, while saving, cursor-paged post listing, deletion by post id and a
 * post's items come as Observable streams.
 */
package com.gallavio.dal;

import com.gallavio.sapi.models.blog.Blog;
import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.sapi.models.blog.BlogPostCursorList;
import com.gallavio.sapi.models.blog.BlogWrapper;
import com.gallavio.sapi.models.media.Item;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.List;

public interface IBlogRepository {

    Maybe<BlogWrapper> getBlogInfo();

    Maybe<Blog> getBlog();

    Observable<Blog> saveBlog(Blog blog);

    Observable<BlogPostCursorList> getBlogPost();

    Observable<BlogPostCursorList> getBlogPost(String cursor);

    Observable<BlogPost> saveBlogPost(BlogPost blogPost);

    Observable<List<Long>> deleteBlogPosts(List<Long> postIds);

    Observable<List<Item>> getBlogPostItems(Long remoteBlogPostId);
}
