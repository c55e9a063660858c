package com.gallavio.client.ui;

public interface SplashScreen extends Screen {

    public void goToNextScreen();

    /**
     * Called when the intro navigation fails
     */
    public void introNavigationFailed();

    /**
     * Falls back to the first-run and login view, showing the given error message.
     */
    public void showFirstRunAndLoginView(String errorMessage);
}
