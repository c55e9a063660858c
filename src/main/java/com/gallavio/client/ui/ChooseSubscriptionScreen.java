package com.gallavio.client.ui;

public interface ChooseSubscriptionScreen extends Screen {

    void goToNextScreen();
}
