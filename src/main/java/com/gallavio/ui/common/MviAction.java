package com.gallavio.ui.common;

/**
 * The work an intent asks for, as the view model hands it to its action processors.
 */
public interface MviAction {
}
