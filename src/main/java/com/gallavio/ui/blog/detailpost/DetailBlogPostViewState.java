/*
 * Immutable snapshot of the post detail screen: the saved post, the save and delete flags, the
 * last error and the post's items. A new instance is derived through newBuilder(), which starts as
 * a copy of the current one, and a fresh one comes from currentPostNotSaved().
 */
package com.gallavio.ui.blog.detailpost;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.sapi.models.media.Item;
import com.gallavio.ui.common.MviViewState;
import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class DetailBlogPostViewState implements MviViewState {

    /**
     * Sets every property, nullable ones included. The AutoValue builder's build() rejects an
     * unset non-nullable property, so both booleans must be given here.
     */
    static DetailBlogPostViewState currentPostNotSaved() {
        return new AutoValue_DetailBlogPostViewState.Builder()
                .currentBlogPost(null)
                .saveInProgress(false)
                .showDeletePostMessage(false)
                .error(null)
                .postItems(null)
                .build();
    }

    @Nullable
    public abstract BlogPost currentBlogPost();

    /**
     * Non-nullable primitive, so every builder path must set it before build().
     */
    public abstract boolean saveInProgress();

    public abstract boolean showDeletePostMessage();

    @Nullable
    public abstract Throwable error();

    @Nullable
    public abstract List<Item> postItems();

    @NonNull
    public abstract Builder newBuilder();

    @AutoValue.Builder
    static abstract class Builder {
        abstract Builder currentBlogPost(BlogPost currentBlogPost);

        abstract Builder saveInProgress(boolean b);

        abstract Builder showDeletePostMessage(boolean b);

        abstract Builder error(Throwable error);

        abstract Builder postItems(List<Item> postItems);

        abstract DetailBlogPostViewState build();
    }

}
