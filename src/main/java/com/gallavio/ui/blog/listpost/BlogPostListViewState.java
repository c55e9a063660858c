/*
 * Immutable value holding everything the blog post list and edit screens render; AutoValue
 * supplies the implementing class AutoValue_BlogPostListViewState and its Builder. States are
 * never edited in place. The view model's reducer copies the previous one through newBuilder(),
 * sets some properties and builds a new one, beginning from firstLoading().
 */
package com.gallavio.ui.blog.listpost;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.ui.common.MviViewState;
import com.google.auto.value.AutoValue;

import java.util.ArrayList;
import java.util.List;

@AutoValue
abstract class BlogPostListViewState implements MviViewState {
	abstract public boolean isLoading();

	abstract public boolean doesBlogExist();

	abstract public boolean showShareBlogDialog();

	abstract public boolean isSaveBlogErrror();

	@Nullable
	abstract public String authorFirstName();

	@Nullable
	abstract public String authorLastName();

	@Nullable
	abstract public String authorPictureUrl();

	/**
	 * Set only when the reducer falls back to the configured user picture; when the server profile
	 * is complete, authorPictureUrl is set instead.
	 */
	@Nullable
	abstract public byte[] authorPicture();

	@Nullable
	abstract public Long cover();

	@NonNull
	abstract public String blogUrl();

	@Nullable
	abstract public String name();

	@Nullable
	abstract public String tagline();

	@NonNull
	abstract public boolean isPublic();

	/**
	 * The list object itself is mutable and is handed from state to state, so states built from
	 * one another share it.
	 */
	@NonNull
	abstract public List<BlogPost> posts();

	@Nullable
	abstract public String cursorForBlogPostList();

	/**
	 * firstLoading() sets this to 2000, and the view model's reducer never changes it.
	 */
	abstract public int blogpostclientdescriptionlimit();

	abstract public boolean isSaveBlogInProgress();

	abstract public boolean isSaveBlogDone();


	static BlogPostListViewState firstLoading() {
		// build() throws IllegalStateException when any property without @Nullable is unset, so
		// each of them gets a value here; blogUrl starts as an empty string.
		return new AutoValue_BlogPostListViewState.Builder()
				.isLoading(true)
				.doesBlogExist(false)
				.showShareBlogDialog(false)
				.isSaveBlogErrror(false)
				.blogUrl("")
				.name("")
				.isPublic(false)
				.isSaveBlogDone(false)
				.blogpostclientdescriptionlimit(2000)
				.posts(new ArrayList<>())
				.cursorForBlogPostList(null)
				.isSaveBlogInProgress(false)
				.build();
	}


	@AutoValue.Builder
	abstract static class Builder {
		abstract Builder isSaveBlogInProgress(boolean inprocess);

		abstract Builder isLoading(boolean isLoading);

		abstract Builder doesBlogExist(boolean blogExists);

		abstract Builder showShareBlogDialog(boolean blogExists);

		abstract Builder isSaveBlogErrror(boolean isErrr);

		abstract Builder isSaveBlogDone(boolean isSaveBlogDone);

		abstract Builder blogpostclientdescriptionlimit(@NonNull int descriptionLimit);

		abstract Builder authorFirstName(@Nullable String authorFirstName);

		abstract Builder authorLastName(@Nullable String authorLastName);

		abstract Builder authorPictureUrl(@Nullable String authorPicture);

		abstract Builder authorPicture(@Nullable byte[] authorPicture);

		abstract Builder cover(@Nullable Long coverId);

		abstract Builder blogUrl(@NonNull String blogUrl);

		abstract Builder name(@NonNull String name);

		abstract Builder tagline(@Nullable String tagline);

		abstract Builder isPublic(@NonNull boolean isPublic);

		abstract Builder posts(@NonNull List<BlogPost> posts);

		abstract Builder cursorForBlogPostList(@Nullable String cursorForBlogPostList);

		abstract BlogPostListViewState build();
	}

	public abstract Builder newBuilder();
}
