package com.gallavio.ui.common;

/**
 * What a screen shows at one moment: the view model emits states for the view to render.
 */
public interface MviViewState {
}
