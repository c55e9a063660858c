package com.gallavio.ui.common;

/**
 * The outcome of an action, reduced by the view model into the next view state.
 */
public interface MviResult {
}
