package com.gallavio.ui.common;

/**
 * What the user asks a screen for: its view turns events into intents for the view model.
 */
public interface MviIntent {
}
