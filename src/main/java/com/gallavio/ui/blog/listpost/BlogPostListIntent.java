/*
 * Intents of the blog list screen as small final classes built through static create methods. Four
 * carry no data and are told apart only by their class; none override equals, so two instances of
 * the same intent are never equal.
 */
package com.gallavio.ui.blog.listpost;

import com.gallavio.sapi.models.blog.Blog;
import com.gallavio.ui.common.MviIntent;

/**
 * Actions the blog list screen and the blog name editor send to their view model.
 */
public interface BlogPostListIntent extends MviIntent {

    /**
     * Each create call returns a new instance; nothing is cached.
     */
    final class LoadAllBlogInfoIntent implements BlogPostListIntent {
        public static LoadAllBlogInfoIntent create() {
            return new LoadAllBlogInfoIntent();
        }
    }

    final class RefreshAllIntent implements BlogPostListIntent {
        public static RefreshAllIntent create() {
            return new RefreshAllIntent();
        }
    }

    final class BlogShareIntent implements BlogPostListIntent {
        public static BlogShareIntent create() {
            return new BlogShareIntent();
        }
    }

    final class ActionCompletedIntent implements BlogPostListIntent {
        public static ActionCompletedIntent create() {
            return new ActionCompletedIntent();
        }
    }

    final class LoadMorePostsIntent implements BlogPostListIntent {
        /**
         * Stored as given, with no null check; what a null cursor means is up to the code that
         * reads it.
         */
        private final String cursor;

        private LoadMorePostsIntent(String cursor) {
            this.cursor = cursor;
        }

        public static LoadMorePostsIntent create(String cursor) {
            return new LoadMorePostsIntent(cursor);
        }

        /**
         * Where the next page of posts starts.
         */
        public String cursor() {
            return cursor;
        }
    }

    final class SaveBlogInfoIntent implements BlogPostListIntent {
        private final Blog blog;

        /**
         * The blog is stored as given, with no null check.
         */
        private SaveBlogInfoIntent(Blog blog) {
            this.blog = blog;
        }

        public static SaveBlogInfoIntent create(Blog blog) {
            return new SaveBlogInfoIntent(blog);
        }

        /**
         * The blog with the name, cover and tag line to save.
         */
        public Blog blogPostToSave() {
            return blog;
        }
    }
}
