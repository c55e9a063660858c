/*
 * Bridges intents to view states for MVI screens: processIntents pipes incoming intents into one
 * subject, and init runs that subject, on the io scheduler, through the subclass's
 * composeViewStates into a second subject that states() exposes on the main thread. Both subjects
 * are replaced on each processIntents call and completed when the ViewModel is cleared.
 */
package com.gallavio.ui.common;

import android.arch.lifecycle.ViewModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

public abstract class BaseViewModel<U extends MviIntent, V extends MviViewState> extends ViewModel implements MviViewModel<U,V> {

    private PublishSubject<U> intentsSubject = PublishSubject.create();
    private PublishSubject<V> statesSubject = PublishSubject.create();

    @Override
    public void processIntents(final Observable<U> intents) {
        completeSubjects();
        intentsSubject = PublishSubject.create();
        statesSubject = PublishSubject.create();

        intents.subscribe(intentsSubject);

        init();
    }

    @Override
    public Observable<V> states() {
        return statesSubject.observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        completeSubjects();
    }

    private void completeSubjects() {
        intentsSubject.onComplete();
        statesSubject.onComplete();
    }

    public void init() {
        composeViewStates(intentsSubject.observeOn(Schedulers.io()))
                .subscribe(statesSubject);
    }

    // hook method
    protected abstract Observable<V> composeViewStates(Observable<U> intents);
}
