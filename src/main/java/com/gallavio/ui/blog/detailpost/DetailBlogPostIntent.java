/*
 * Lists the three requests the detail fragment sends to its view model: load item info for an
 * opened post, save a post, and delete a post. Each wraps one BlogPost and is built through its
 * create method.
 */
package com.gallavio.ui.blog.detailpost;

import android.support.annotation.NonNull;

import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.ui.common.MviIntent;
import com.google.auto.value.AutoValue;

public interface DetailBlogPostIntent extends MviIntent {

    @AutoValue
    abstract class LoadPostItemsInfoIntent implements DetailBlogPostIntent {
        @NonNull
        public static DetailBlogPostIntent.LoadPostItemsInfoIntent create(BlogPost postToLoadItemInfo) {
            return new AutoValue_DetailBlogPostIntent_LoadPostItemsInfoIntent(postToLoadItemInfo);
        }
        
        public abstract BlogPost blogPost();
    }

    @AutoValue
    abstract class SaveBlogPostIntent implements DetailBlogPostIntent {
        @NonNull
        public static SaveBlogPostIntent create(BlogPost blogPostToSave) {
            return new AutoValue_DetailBlogPostIntent_SaveBlogPostIntent(blogPostToSave);
        }

        /**
         * Used both for publishing a new post, which has no id set, and for updating an existing
         * one, which carries the opened post's id.
         */
        public abstract BlogPost blogPostToSave();
    }

    @AutoValue
    abstract class DeleteBlogPostIntent implements DetailBlogPostIntent {
        @NonNull
        public static DeleteBlogPostIntent create(BlogPost blogPostToDelete) {
            return new AutoValue_DetailBlogPostIntent_DeleteBlogPostIntent(blogPostToDelete);
        }

        /**
         * The fragment fills in only the id of the post to delete.
         */
        public abstract BlogPost blogPostToDelete();
    }
}
