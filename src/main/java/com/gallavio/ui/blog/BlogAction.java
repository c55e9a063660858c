/*
 * Defines the blog screen's actions as one MviAction subtype, each an immutable value made through
 * a static factory. The @AutoValue annotation has AutoValue provide the concrete class each
 * factory builds. That class brings value-based equals and hashCode and rejects null for
 * properties not marked @Nullable. Actions without properties carry no data, so every instance of
 * one of them equals every other.
 */
package com.gallavio.ui.blog;

import com.gallavio.sapi.models.blog.Blog;
import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.ui.common.MviAction;
import com.google.auto.value.AutoValue;

import java.util.List;

public interface BlogAction extends MviAction {

    /**
     * Has no properties, so load() produces interchangeable instances.
     */
    @AutoValue
    abstract class LoadAllBlogInfo implements BlogAction {
        public static LoadAllBlogInfo load() {
            return new AutoValue_BlogAction_LoadAllBlogInfo();
        }
    }

    @AutoValue
    abstract class LoadMorePosts implements BlogAction {
        public abstract String cursor();
        public static LoadMorePosts action(String savedCursor) {
            return new AutoValue_BlogAction_LoadMorePosts(savedCursor);
        }
    }

    @AutoValue
    abstract class RefreshPostsList implements BlogAction {
        public static RefreshPostsList refresh() {
            return new AutoValue_BlogAction_RefreshPostsList();
        }
    }

    @AutoValue
    abstract class DeleteBlogposts implements BlogAction {
        public abstract List<BlogPost> blogPosts();
        public static DeleteBlogposts action(List<BlogPost> blogPosts) {
            return new AutoValue_BlogAction_DeleteBlogposts(blogPosts);
        }
    }

    @AutoValue
    abstract class ShareBlog implements BlogAction {
        /**
         * Like the other property-less actions, share() carries no data, and two calls give equal
         * values.
         */
        public static ShareBlog share() {
            return new AutoValue_BlogAction_ShareBlog();
        }
    }

    @AutoValue
    abstract class SavePost implements BlogAction {

        public abstract BlogPost blogPostToSave();

        public static SavePost save(BlogPost postToSave) {
            return new AutoValue_BlogAction_SavePost(postToSave);
        }
    }

    @AutoValue
    abstract class LoadPostItems implements BlogAction {
        public abstract BlogPost blogPost();
        /**
         * Requires a non-null post, and two actions for equal posts compare equal.
         */
        public static LoadPostItems load (BlogPost blogPost){
            return new AutoValue_BlogAction_LoadPostItems(blogPost);
        }
    }


    @AutoValue
    abstract class SaveBlog implements BlogAction {

        public abstract Blog blogToSave();

        public static SaveBlog save(Blog blogToSave) {
            return new AutoValue_BlogAction_SaveBlog(blogToSave);
        }
    }


    @AutoValue
    abstract class ActionCompleted implements BlogAction {
        /**
         * Carries no data, so any two instances made by action() are equal.
         */
        public static ActionCompleted action() {
            return new AutoValue_BlogAction_ActionCompleted();
        }
    }

}
