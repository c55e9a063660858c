/*
 * Defines the immutable result values the blog action processor emits: one AutoValue class per
 * action kind, all sharing the BlogResult marker and the Status enum. Each class is built only
 * through its static factories. These pass arguments to the generated AutoValue constructor in the
 * order the abstract accessors are declared, so reordering accessors means reordering those
 * arguments. Failure factories carry the Throwable and leave the data null, and several classes
 * add an inProgress state. Classes without a status signal failure only through a non-null error.
 */
package com.gallavio.ui.blog;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.domain.blog.entity.BlogEntity;
import com.gallavio.sapi.models.blog.Blog;
import com.gallavio.sapi.models.blog.BlogAuthorProfile;
import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.sapi.models.blog.BlogPostCursorList;
import com.gallavio.sapi.models.media.Item;
import com.gallavio.ui.common.MviResult;
import com.google.auto.value.AutoValue;

import java.util.List;

public interface BlogResult extends MviResult {

    /**
     * IN_PROGRESS is emitted before background work completes, and SUCCESS or FAILURE follows it.
     */
    enum Status {SUCCESS, FAILURE, IN_PROGRESS}

    /**
     * blogExists alone does not describe the state: it is false for both blogNotPresent and
     * inProgress, and true for failure, so callers must read status first.
     */
    @AutoValue
    abstract class LoadAllBlogInfoResult implements BlogResult {

        @NonNull
        public abstract Status status();
        /**
         * A primitive, so it takes no annotation; it separates a found blog from a missing one
         * only when status is SUCCESS.
         */
        public abstract boolean blogExists();
        @Nullable
        public abstract Blog blog();
        @Nullable
        public abstract List<BlogPost> posts();
        @Nullable
        public abstract String cursor();
        @Nullable
        public abstract BlogAuthorProfile blogAuthorProfile();
        @Nullable
        public abstract Throwable error();

        /**
         * Posts and cursor both come from the entity's getBlogPost(), so it must be non-null here;
         * error stays null.
         */
        @NonNull
        public static LoadAllBlogInfoResult success(@NonNull BlogEntity blogEntity) {
            return new AutoValue_BlogResult_LoadAllBlogInfoResult(Status.SUCCESS,
                    true,
                    blogEntity.getBlog(),
                    blogEntity.getBlogPost().getBlogPosts(),
                    blogEntity.getBlogPost().getCursor(),
                    blogEntity.getAuthorProfile(),
                    null);
        }

        /**
         * SUCCESS with blogExists false and every data field null means the lookup finished and
         * found no blog.
         */
        @NonNull
        public static LoadAllBlogInfoResult blogNotPresent() {
            return new AutoValue_BlogResult_LoadAllBlogInfoResult(Status.SUCCESS,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null);
        }

        /**
         * Keeps blogExists true so that a failed load is not read as a missing blog.
         */
        @NonNull
        public static LoadAllBlogInfoResult failure(Throwable error) {
            return new AutoValue_BlogResult_LoadAllBlogInfoResult(Status.FAILURE,
                    true,
                    null,
                    null,
                    null,
                    null,
                    error);
        }

        /**
         * Has the same blogExists value and null fields as blogNotPresent; only IN_PROGRESS tells
         * them apart.
         */
        @NonNull
        public static LoadAllBlogInfoResult inProgress() {
            return new AutoValue_BlogResult_LoadAllBlogInfoResult(Status.IN_PROGRESS,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Has no status: success leaves error null and failure sets it, so a non-null error is the
     * only failure signal.
     */
    @AutoValue
    abstract class LoadMorePostResult implements BlogResult {
        @Nullable
        public abstract List<BlogPost> posts();
        @Nullable
        public abstract String cursor();
        @Nullable
        public abstract Throwable error();


        /**
         * Copies both posts and cursor from the one page the domain returned.
         */
        @NonNull
        public static LoadMorePostResult success(BlogPostCursorList blogPostCursorList) {
            return new AutoValue_BlogResult_LoadMorePostResult(blogPostCursorList.getBlogPosts(),
                    blogPostCursorList.getCursor(),
                    null);
        }

        @NonNull
        public static LoadMorePostResult failure(Throwable error) {
            return new AutoValue_BlogResult_LoadMorePostResult(null,
                    null,
                    error);
        }
    }

    /**
     * Same shape and rules as LoadMorePostResult, kept as a separate type so a refreshed page can
     * be told apart from an appended page by type alone.
     */
    @AutoValue
    abstract class RefreshPostsListResult implements BlogResult {
        @Nullable
        public abstract List<BlogPost> posts();

        @Nullable
        public abstract String cursor();

        @Nullable
        public abstract Throwable error();


        @NonNull
        public static RefreshPostsListResult success(BlogPostCursorList blogPostCursorList) {
            return new AutoValue_BlogResult_RefreshPostsListResult(blogPostCursorList.getBlogPosts(),
                    blogPostCursorList.getCursor(),
                    null);
        }

        @NonNull
        public static RefreshPostsListResult failure(Throwable error) {
            return new AutoValue_BlogResult_RefreshPostsListResult(null,
                    null,
                    error);
        }
    }

    /**
     * blogUrl is set only when status is SUCCESS, and error only when it is FAILURE.
     */
    @AutoValue
    abstract class ShareBlogResult implements BlogResult {
        @NonNull
        public abstract Status status();
        @Nullable
        public abstract String blogUrl();
        @Nullable
        public abstract Throwable error();


        @NonNull
        public static ShareBlogResult success(@NonNull String blogUrl) {
            return new AutoValue_BlogResult_ShareBlogResult(Status.SUCCESS,
                    blogUrl,
                    null);
        }

        @NonNull
        public static ShareBlogResult failure(Throwable error) {
            return new AutoValue_BlogResult_ShareBlogResult(Status.FAILURE,
                    null,
                    error);
        }

        @NonNull
        public static ShareBlogResult inProgress() {
            return new AutoValue_BlogResult_ShareBlogResult(Status.IN_PROGRESS,
                    null,
                    null);
        }
    }

    /**
     * Has no properties, so AutoValue makes all instances equal; it carries only the fact that an
     * action completed.
     */
    @AutoValue
    abstract class ActionCompletedResult implements BlogResult {

        @NonNull
        public static ActionCompletedResult create() {
            return new AutoValue_BlogResult_ActionCompletedResult();
        }
    }

    /**
     * blogPosts holds the list the domain returned on SUCCESS and is null on FAILURE.
     */
    @AutoValue
    abstract class DeleteBlogPostResult implements BlogResult {

        @NonNull
        public abstract Status status();
        @Nullable
        public abstract List<BlogPost> blogPosts();
        @Nullable
        public abstract Throwable error();

        @NonNull
        public static DeleteBlogPostResult delete(List<BlogPost> posts) {
            return new AutoValue_BlogResult_DeleteBlogPostResult(Status.SUCCESS,
                    posts,
                    null);
        }

        public static DeleteBlogPostResult failure(Throwable error) {
            return new AutoValue_BlogResult_DeleteBlogPostResult(Status.FAILURE,
                    null,
                    error);
        }
    }

    /**
     * Three states: IN_PROGRESS with nothing set, SUCCESS with savedPost set, FAILURE with error
     * set.
     */
    @AutoValue
    abstract class SavePostResult implements BlogResult {

        @NonNull
        public abstract Status status();

        @Nullable
        public abstract BlogPost savedPost();

        @Nullable
        public abstract Throwable error();

        @NonNull
        public static SavePostResult success(BlogPost blogPost) {
            return new AutoValue_BlogResult_SavePostResult(Status.SUCCESS,
                    blogPost,
                    null);
        }

        @NonNull
        public static SavePostResult failure(Throwable error) {
            return new AutoValue_BlogResult_SavePostResult(Status.FAILURE,
                    null,
                    error);
        }

        @NonNull
        public static SavePostResult inProgress() {
            return new AutoValue_BlogResult_SavePostResult(Status.IN_PROGRESS,
                    null,
                    null);
        }
    }

    /**
     * Has no Status: loaded is true only from success and false only from failure, and there is no
     * in-progress value.
     */
    @AutoValue
    abstract class LoadPostItemsResult implements BlogResult {

        @Nullable
        public abstract List<Item> postItems();

        @Nullable
        public abstract Throwable error();

        public abstract boolean loaded();

        /**
         * The constructor order here is postItems, error, loaded, which puts error before the
         * flag, unlike the other classes where error comes last.
         */
        @NonNull
        public static LoadPostItemsResult success(List<Item> items) {
            return new AutoValue_BlogResult_LoadPostItemsResult(items,
                    null,
                    true);
        }

        @NonNull
        public static LoadPostItemsResult failure(Throwable error) {
            return new AutoValue_BlogResult_LoadPostItemsResult(null,
                    error,
                    false);
        }
    }

    /**
     * Follows the same three-state pattern as SavePostResult, applied to the blog itself.
     */
    @AutoValue
    abstract class SaveBlogResult implements BlogResult {

        @NonNull
        public abstract Status status();

        @Nullable
        public abstract Blog savedBlog();

        @Nullable
        public abstract Throwable error();

        /**
         * savedBlog is the Blog that the domain's save emitted.
         */
        @NonNull
        public static SaveBlogResult success(Blog blog) {
            return new AutoValue_BlogResult_SaveBlogResult(Status.SUCCESS,
                    blog,
                    null);
        }

        @NonNull
        public static SaveBlogResult failure(Throwable error) {
            return new AutoValue_BlogResult_SaveBlogResult(Status.FAILURE,
                    null,
                    error);
        }

        @NonNull
        public static SaveBlogResult inProgress() {
            return new AutoValue_BlogResult_SaveBlogResult(Status.IN_PROGRESS,
                    null,
                    null);
        }
    }
}
