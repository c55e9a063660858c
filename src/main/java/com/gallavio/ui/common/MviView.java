package com.gallavio.ui.common;

import io.reactivex.Observable;

/**
 * A view of the MVI screens: it emits the user's intents and renders the view model's states.
 */
public interface MviView<I extends MviIntent, S extends MviViewState> {

    Observable<I> intents();

    void render(S state);
}
