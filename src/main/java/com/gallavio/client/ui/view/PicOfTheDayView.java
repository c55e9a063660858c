/*
 * Tells whether the picture of the day is loading or visible.
 */
package com.gallavio.client.ui.view;

public interface PicOfTheDayView {

    boolean isPicOfTheDayLoading();

    boolean isPicOfTheDayVisible();
}
