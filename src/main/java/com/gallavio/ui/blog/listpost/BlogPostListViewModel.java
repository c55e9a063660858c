/*
 * Turns blog-screen intents into a stream of BlogPostListViewState values. Intents given to
 * processIntents enter intentsSubject and pass intentFilter. actionFromIntent turns them into
 * BlogAction values, and the shared actionProcessor turns those into BlogResult values. The
 * reducer then folds the results into states, starting from BlogPostListViewState.firstLoading().
 * The stream connects at construction and replays its newest state, and latestViewState keeps a
 * copy for synchronous reads. The posts list travels from state to state and the reducer changes
 * it in place.
 */
package com.gallavio.ui.blog.listpost;

import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapi.models.blog.Blog;
import com.gallavio.sapi.models.blog.BlogAuthorProfile;
import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.ui.blog.BlogAction;
import com.gallavio.ui.blog.BlogActionProcessorHolder;
import com.gallavio.ui.blog.BlogResult;
import com.gallavio.ui.common.MviIntent;
import com.gallavio.ui.common.MviViewModel;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.BiFunction;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

public class BlogPostListViewModel extends ViewModel
		implements MviViewModel<BlogPostListIntent, BlogPostListViewState> {

	private static final String TAG_LOG = BlogPostListViewModel.class.getSimpleName();
	@Nullable
	private BlogPostListViewState latestViewState = null;

	@NonNull
	private PublishSubject<BlogPostListIntent> intentsSubject;
	@NonNull
	private Observable<BlogPostListViewState> statesObservable;
	@NonNull
	private BlogActionProcessorHolder blogActionProcessorHolder;
	@NonNull
	private Configuration configuration;

	public BlogPostListViewModel(@NonNull BlogActionProcessorHolder blogActionProcessorHolder, @NonNull Configuration configuration) {
		this.blogActionProcessorHolder = blogActionProcessorHolder;
		this.configuration = configuration;
		this.intentsSubject = PublishSubject.create();
		// Java runs the field initializers for intentFilter and reducer before this constructor
		// body, so compose() finds both already set.
		this.statesObservable = compose();
	}

	@Override
	public void processIntents(Observable<BlogPostListIntent> intents) {
		// Each call adds another source to intentsSubject while earlier sources stay subscribed.
		// If any source sends onComplete or onError, the subject receives it too and passes no
		// later intents.
		intents.subscribe(intentsSubject);
	}

	@Override
	public Observable<BlogPostListViewState> states() {
		// Every caller gets the same replayed stream, so a view that subscribes late first
		// receives the newest state.
		return statesObservable;
	}

	public BlogPostListViewState getLatestViewState() {
		return latestViewState;
	}

	// lets only the first LoadAllBlogInfoIntent through, all other intents pass unchanged
	private ObservableTransformer<BlogPostListIntent, BlogPostListIntent> intentFilter = intents -> intents.publish(shared ->
			Observable.merge(
					shared.ofType(BlogPostListIntent.LoadAllBlogInfoIntent.class).take(1),
					shared.filter(intent -> !(intent instanceof BlogPostListIntent.LoadAllBlogInfoIntent))
			));

	private Observable<BlogPostListViewState> compose() {
		// scan emits firstLoading() itself as the first state. replay(1).autoConnect(0) subscribes
		// upstream at once, so intents are reduced even with no view subscribed, and each new
		// subscriber starts from the last state.
		return intentsSubject
				.compose(intentFilter)
				.map(this::actionFromIntent)
				.compose(blogActionProcessorHolder.actionProcessor)
				.scan(BlogPostListViewState.firstLoading(), reducer)
				.doOnNext(this::updateLatestViewState)
				.replay(1).autoConnect(0);
	}

	private void updateLatestViewState(BlogPostListViewState state) {
		latestViewState = state.newBuilder().build();
	}

	/**
	 * Only LoadMorePostsIntent and SaveBlogInfoIntent carry data: the cursor and the blog to save.
	 * An intent of an unlisted type throws inside map(), which ends the state stream with onError.
	 */
	private BlogAction actionFromIntent(MviIntent intent) {
		if (intent instanceof BlogPostListIntent.LoadAllBlogInfoIntent) {
			return BlogAction.LoadAllBlogInfo.load();
		} else if (intent instanceof BlogPostListIntent.BlogShareIntent) {
			return BlogAction.ShareBlog.share();
		} else if (intent instanceof BlogPostListIntent.ActionCompletedIntent) {
			return BlogAction.ActionCompleted.action();
		} else if (intent instanceof BlogPostListIntent.LoadMorePostsIntent) {
			return BlogAction.LoadMorePosts.action(((BlogPostListIntent.LoadMorePostsIntent) intent).cursor());
		} else if (intent instanceof BlogPostListIntent.RefreshAllIntent) {
			return BlogAction.RefreshPostsList.refresh();
		} else if (intent instanceof BlogPostListIntent.SaveBlogInfoIntent) {
			BlogPostListIntent.SaveBlogInfoIntent saveBlogInfoIntent = (BlogPostListIntent.SaveBlogInfoIntent) intent;
			return BlogAction.SaveBlog.save(saveBlogInfoIntent.blogPostToSave());
		} else {
			throw new IllegalArgumentException("do not know how to treat this intent " + intent);
		}
	}

	private BiFunction<BlogPostListViewState, BlogResult, BlogPostListViewState>
			reducer = (previousState, result) -> {
		// Every branch starts from a copy of the previous state, so any field a result does not
		// set keeps its value.
		BlogPostListViewState.Builder stateBuilder = previousState.newBuilder();
		if (result instanceof BlogResult.LoadAllBlogInfoResult) {
			BlogResult.LoadAllBlogInfoResult allBlogInfoResult = (BlogResult.LoadAllBlogInfoResult) result;
			// This switch has no default, so an unlisted status leaves it and reaches the
			// IllegalStateException at the end of the reducer.
			switch (allBlogInfoResult.status()) {
				case SUCCESS:
					// addAll changes the previous state's own list, and that same list is set into
					// the new state; with 3 posts held and 2 received, it holds 5.
					List<BlogPost> posts = previousState.posts();
					if (allBlogInfoResult.posts() != null
							&& !allBlogInfoResult.posts().isEmpty()) {
						posts.addAll(allBlogInfoResult.posts());
					}
					// The server profile is used only when all three fields are present. Otherwise
					// the name comes from the configured profile and the picture comes as bytes
					// from the configuration, leaving authorPictureUrl as it was.
					if (allBlogInfoResult.blogAuthorProfile() != null && !isProfileEmpty(allBlogInfoResult.blogAuthorProfile())) {
						stateBuilder.authorFirstName(allBlogInfoResult.blogAuthorProfile().getFirstName())
								.authorLastName(allBlogInfoResult.blogAuthorProfile().getLastName())
								.authorPictureUrl(allBlogInfoResult.blogAuthorProfile().getPictureUrl());
					} else {
						stateBuilder
								.authorFirstName(configuration.getProfileModel().getFirstname())
								.authorLastName(configuration.getProfileModel().getLastname())
								.authorPicture(configuration.getUserPicture());
					}

					if (allBlogInfoResult.blog() != null) {
						stateBuilder.cover(allBlogInfoResult.blog().getCoverid())
								.blogUrl(allBlogInfoResult.blog().getUrl())
								.name(allBlogInfoResult.blog().getName())
								.isPublic(allBlogInfoResult.blog().isPublic())
								.tagline(allBlogInfoResult.blog().getTagline());
					}

					// The result's cursor is copied as is, so a null cursor also replaces an older
					// one.
					return stateBuilder.isLoading(false)
							.doesBlogExist(allBlogInfoResult.blogExists())
							.posts(posts)
							.cursorForBlogPostList(allBlogInfoResult.cursor())
							.build();
				case FAILURE:
					return stateBuilder.isLoading(false).build();
				case IN_PROGRESS:
					return stateBuilder.isLoading(true).build();
			}
			// load more post scenario - append the result to existing list
		} else if (result instanceof BlogResult.LoadMorePostResult) {
			BlogResult.LoadMorePostResult loadMorePostResult = (BlogResult.LoadMorePostResult) result;
			List<BlogPost> posts = previousState.posts();
			if (loadMorePostResult.error() == null) {
				if (loadMorePostResult.posts() != null) {
					posts.addAll(loadMorePostResult.posts());
					stateBuilder.posts(posts);
				}
				// A null cursor means the last page was loaded, so no further page is requested.
				stateBuilder.cursorForBlogPostList(loadMorePostResult.cursor());
			} else {
				Log.error(TAG_LOG, () -> "Error loading more blog post", loadMorePostResult.error());
			}
			// doesBlogExist turns true on success and on error alike. On error the posts and
			// cursor stay unchanged, so the same cursor can be requested again.
			return stateBuilder.doesBlogExist(true).build();

		} else if (result instanceof BlogResult.RefreshPostsListResult) {
			BlogResult.RefreshPostsListResult refreshPostsListResult = (BlogResult.RefreshPostsListResult) result;
			if (refreshPostsListResult.error() == null) {
				// Unlike loading more, a refresh empties the shared list and refills it. The
				// result's posts must be non-null, since addAll(null) throws NullPointerException.
				List<BlogPost> posts = previousState.posts();
				posts.clear();
				posts.addAll(refreshPostsListResult.posts());

				stateBuilder.posts(posts).doesBlogExist(true)
						.cursorForBlogPostList(refreshPostsListResult.cursor());
			} else {
				Log.error(TAG_LOG, () -> "Error refreshing blog post", refreshPostsListResult.error());
			}
			return stateBuilder.build();
		} else if (result instanceof BlogResult.ShareBlogResult) {
			BlogResult.ShareBlogResult shareBlogResult = (BlogResult.ShareBlogResult) result;
			switch (shareBlogResult.status()) {
				case SUCCESS:
					// set public field true only on success
					return stateBuilder
							.blogUrl(shareBlogResult.blogUrl())
							.isPublic(true)
							.showShareBlogDialog(true)
							.build();
				// FAILURE and IN_PROGRESS give the same state: loading cleared and dialog hidden,
				// with the URL and visibility untouched.
				case FAILURE:
					return stateBuilder.isLoading(false).showShareBlogDialog(false).build();
				case IN_PROGRESS:
					return stateBuilder.isLoading(false).showShareBlogDialog(false).build();
				// Leaves the if chain and reaches the IllegalStateException below.
				default:
					break;
			}
		} else if (result instanceof BlogResult.ActionCompletedResult) {
			// Clears the save-error and share-dialog flags but not isSaveBlogDone, which stays
			// true after a successful save.
			return stateBuilder.isSaveBlogErrror(false).showShareBlogDialog(false).build();
		} else if (result instanceof BlogResult.SaveBlogResult) {
			BlogResult.SaveBlogResult saveBlogInfoResult = (BlogResult.SaveBlogResult) result;
			switch (saveBlogInfoResult.status()) {
				case SUCCESS:
					// On SUCCESS savedBlog must be non-null, because its fields overwrite the
					// stored blog data.
					Blog savedBlog = saveBlogInfoResult.savedBlog();
					return stateBuilder.doesBlogExist(true).isLoading(false)
							.tagline(savedBlog.getTagline())
							.cover(savedBlog.getCoverid())
							.blogUrl(savedBlog.getUrl())
							.name(savedBlog.getName())
							.isPublic(savedBlog.isPublic())
							.isSaveBlogDone(true).isSaveBlogInProgress(false)
							.build();
				case FAILURE:
					return stateBuilder.isLoading(false).isSaveBlogInProgress(false)
							.isSaveBlogErrror(true).build();
				case IN_PROGRESS:
					return stateBuilder.isSaveBlogInProgress(true).isLoading(true).build();
				default:
					return stateBuilder.build();
			}
		} else {
			throw new IllegalArgumentException("Don't know this result " + result);
		}
		throw new IllegalStateException("Mishandled result? Should not happen (as always)");
	};

	private boolean isProfileEmpty(BlogAuthorProfile profile) {
		// True when any one field is null, so a profile with names but no picture URL counts as
		// empty.
		return profile == null || profile.getFirstName() == null || profile.getLastName() == null || profile.getPictureUrl() == null;
	}

}
