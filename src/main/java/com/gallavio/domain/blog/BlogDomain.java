/*
 * Business logic for the user's single blog, layered over IBlogRepository. Most methods wrap
 * blocking repository calls in Observable.fromCallable, so the work runs only when the caller
 * subscribes, on the subscriber's thread. saveBlogPost is different: it blocks at call time when
 * no blog exists. Blog settings are merged into what is stored, and getBlog joins the blog info
 * with the first page of posts.
 */
package com.gallavio.domain.blog;

import com.gallavio.dal.IBlogRepository;
import com.gallavio.domain.blog.entity.BlogEntity;
import com.gallavio.sapi.models.blog.Blog;
import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.sapi.models.blog.BlogPostCursorList;
import com.gallavio.sapi.models.blog.BlogWrapper;
import com.gallavio.sapi.models.media.Item;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlogDomain {

    private IBlogRepository blogRepository;

    public BlogDomain(IBlogRepository blogRepository) {
        this.blogRepository = blogRepository;
    }

    /**
     * Emits the stored blog's URL. A private blog is first switched to public and saved, and the
     * URL comes from the saved copy. The stream fails when no blog is stored. The repository is
     * read twice, once for emptiness and once for the value.
     */
    public Observable<String> getBlogUrl(){
        return Observable.fromCallable(() -> {
            if (blogRepository.getBlog().isEmpty().blockingGet()) {
                throw new Exception("Cannot get blog url because Blog does not exist");
            }
            Blog blog = blogRepository.getBlog().blockingGet();

            if (blog.isPublic()) {
                return blog.getUrl();
            }

            blog.setPublic(true);

            blog = blogRepository.saveBlog(blog).blockingSingle();

            return blog.getUrl();
        });
    }

    public Observable<List<BlogPost>> deleteBlogPosts(List<BlogPost> blogPostsToDelete){
        return Observable.fromCallable(() -> {

            // Ids are collected in list order, and the stream emits the list it was given, not the
            // ids the repository returns.
            ArrayList<Long> idsToDelete = new ArrayList<>();
            for (BlogPost post : blogPostsToDelete) {
                idsToDelete.add(post.getId());
            }

            List<Long> deletedId = blogRepository.deleteBlogPosts(idsToDelete).blockingSingle();
            return blogPostsToDelete;
        });
    }

    public Observable <BlogPostCursorList> getBlogPost() { return blogRepository.getBlogPost(); }

    public Observable <BlogPostCursorList> getBlogPost(String cursor) { return blogRepository.getBlogPost(cursor); }

    public Observable<BlogPost> saveBlogPost(BlogPost blogPost) {
        // This check runs at call time, not on subscription: with no blog info, a default blog is
        // created and saved, blocking, before the post save is returned.
        if (blogRepository.getBlogInfo().isEmpty().blockingGet()) {
            saveBlog(Blog.createNewBlog()).blockingSingle();
        }

        return blogRepository.saveBlogPost(blogPost);
    }

    public Maybe<BlogEntity> getBlog() {
        // This fallback page has no posts and a null cursor, and it is emitted when fetching posts
        // throws.
        BlogPostCursorList list = new BlogPostCursorList(Collections.emptyList(), null);
        Maybe<BlogPostCursorList> posts = Maybe.fromCallable(() -> {
            BlogPostCursorList temp = list;
            try {
                temp = blogRepository.getBlogPost().blockingSingle();
            } catch (Exception ignored) {}

            return temp;
        });

        Maybe<BlogWrapper> blogInfo = blogRepository.getBlogInfo();

        // Zip emits only when both sources emit, so empty blog info completes the result empty.
        // Subscription moves to the io scheduler.
        return Maybe.zip(blogInfo, posts, (x, y) -> BlogEntity.create(x.getBlog(), x.getAuthorProfile(), y))
                .subscribeOn(Schedulers.io());

    }

    public Observable<List<Item>> getBlogPostItems(Long blogId) { return blogRepository.getBlogPostItems(blogId); }

    /**
     * With no stored blog, the given blog is saved as is. Otherwise each non-null field overwrites
     * the stored value and each null field keeps it; for example, a blog with only a name set
     * renames the stored blog and leaves its tagline.
     */
    public Observable<Blog> saveBlog(Blog blog) {
        return Observable.fromCallable(() -> {
            Maybe<Blog> existingBlog = blogRepository.getBlog();
            if (existingBlog.isEmpty().blockingGet()) {
                return blogRepository.saveBlog(blog).blockingSingle();
            }

            Blog builtBlog = existingBlog.blockingGet();
            if (blog.getName() != null) {
                builtBlog.setName(blog.getName());
            }
            if (blog.getTagline() != null) {
                builtBlog.setTagLine(blog.getTagline());
            }
            if (blog.getCoverid() != null) {
                builtBlog.setCoverid(blog.getCoverid());
            }
            if (blog.isPublic() != null) {
                builtBlog.setPublic(blog.isPublic());
            }

            return blogRepository.saveBlog(builtBlog).blockingSingle();
        });
    }
}
