package com.gallavio.ui.common;

import io.reactivex.Observable;

/**
 * A view model of the MVI screens: it processes the view's intents into view states.
 */
public interface MviViewModel<I extends MviIntent, S extends MviViewState> {

    void processIntents(Observable<I> intents);

    Observable<S> states();
}
