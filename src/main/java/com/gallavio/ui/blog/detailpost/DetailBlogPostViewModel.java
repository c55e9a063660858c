/*
 * Turns detail-screen intents into a stream of DetailBlogPostViewState values. Intents pushed
 * through processIntents land in one PublishSubject. compose maps each intent to a BlogAction and
 * hands the actions to the holder's actionProcessor, which yields BlogResults. The static reducer
 * then folds each result into the previous state. Every state is built from the one before it, so
 * fields that a result does not touch carry over unchanged.
 */
package com.gallavio.ui.blog.detailpost;

import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import com.gallavio.ui.blog.BlogAction;
import com.gallavio.ui.blog.BlogActionProcessorHolder;
import com.gallavio.ui.blog.BlogResult;
import com.gallavio.ui.common.MviIntent;
import com.gallavio.ui.common.MviViewModel;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.subjects.PublishSubject;

import java.util.Arrays;

public class DetailBlogPostViewModel extends ViewModel implements MviViewModel<DetailBlogPostIntent, DetailBlogPostViewState> {

    private static final String TAG_LOG = "DetailBlogPostViewModel";
    /**
     * Pure fold of (previous state, result) into the next state. It only uses newBuilder() copies,
     * so earlier states are never mutated.
     */
    private static BiFunction<DetailBlogPostViewState, BlogResult, DetailBlogPostViewState> reducer = (previousState, result) -> {
        final DetailBlogPostViewState.Builder builder = previousState.newBuilder();
        if (result instanceof BlogResult.SavePostResult) {
            BlogResult.SavePostResult saveBlogPost = (BlogResult.SavePostResult) result;
            switch (saveBlogPost.status()) {
                // Starting a save clears any earlier saved post and error, so the view sees a
                // clean "saving" state.
                case IN_PROGRESS:
                    return builder
                            .currentBlogPost(null)
                            .saveInProgress(true)
                            .error(null)
                            .build();
                case FAILURE:
                    return builder
                            .saveInProgress(false)
                            .currentBlogPost(null)
                            .error(saveBlogPost.error())
                            .build();
                case SUCCESS:
                    return builder
                            .saveInProgress(false)
                            .currentBlogPost(saveBlogPost.savedPost())
                            .error(null)
                            .build();
                // Any other status returns an unchanged copy of the previous state.
                default:
                    return builder
                            .build();
            }
        } else if (result instanceof BlogResult.LoadPostItemsResult) {
            BlogResult.LoadPostItemsResult loadPostItemsResult = (BlogResult.LoadPostItemsResult) result;
            if (loadPostItemsResult.loaded()) {
                return builder
                        .postItems(loadPostItemsResult.postItems())
                        .build();
            } else {
                // A failed item load is only logged: the state keeps its previous postItems and no
                // error is surfaced to the view.
                Log.error(TAG_LOG, () -> "Error loading the items of a post" , loadPostItemsResult.error());
                return builder
                        .build();
            }
        } else if (result instanceof BlogResult.DeleteBlogPostResult) {
            // The reducer has no branch that sets this flag back to false, so once a delete result
            // arrives it stays true in all later states.
            return builder
                    .showDeletePostMessage(true)
                    .build();
        }
        // Throwing inside scan's accumulator sends onError downstream, which ends the states()
        // stream for every subscriber.
        throw new IllegalArgumentException("Don't know this result " + result);
    };

    @NonNull
    private BlogActionProcessorHolder blogActionProcessorHolder;
    @NonNull
    private PublishSubject<DetailBlogPostIntent> intentsSubject;
    @NonNull
    private Observable<DetailBlogPostViewState> statesObservable;

    public DetailBlogPostViewModel(@NonNull BlogActionProcessorHolder blogActionProcessorHolder) {
        this.blogActionProcessorHolder = blogActionProcessorHolder;
        intentsSubject = PublishSubject.create();
        statesObservable = compose();
    }

    @Override
    public void processIntents(Observable<DetailBlogPostIntent> intentObservable) {
        // The subject subscribes as an observer, so a completion or error from the given intents
        // is forwarded too and ends the state stream.
        intentObservable.subscribe(intentsSubject);
    }

    @Override
    public Observable<DetailBlogPostViewState> states() {
        return statesObservable;
    }

    private Observable<DetailBlogPostViewState> compose() {
        // scan emits the seed currentPostNotSaved() first, before any intent arrives. replay(1)
        // keeps the latest state for subscribers that attach later. autoConnect(0) connects at
        // construction, so intents are processed even before any view subscribes.
        return intentsSubject
                .map(this::actionFromIntent)
                .compose(blogActionProcessorHolder.actionProcessor)
                .scan(DetailBlogPostViewState.currentPostNotSaved(), reducer)
                .replay(1)
                .autoConnect(0);
    }

    private BlogAction actionFromIntent(MviIntent intent) {
        if (intent instanceof DetailBlogPostIntent.SaveBlogPostIntent) {
            return BlogAction.SavePost.save(((DetailBlogPostIntent.SaveBlogPostIntent) intent).blogPostToSave());
        }
        if (intent instanceof DetailBlogPostIntent.LoadPostItemsInfoIntent) {
            return BlogAction.LoadPostItems.load(((DetailBlogPostIntent.LoadPostItemsInfoIntent) intent).blogPost());
        }
        if (intent instanceof DetailBlogPostIntent.DeleteBlogPostIntent) {
            // Arrays.asList wraps the single post in a fixed-size one-element list, so deletion
            // goes through the same list-based action a multi-post delete would use.
            return BlogAction.DeleteBlogposts.action(Arrays.asList(((DetailBlogPostIntent.DeleteBlogPostIntent) intent).blogPostToDelete()));
        }
        throw new IllegalArgumentException("do not know how to treat this intent " + intent);
    }
}
