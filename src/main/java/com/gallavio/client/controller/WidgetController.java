package com.gallavio.client.controller;

import com.gallavio.client.ui.Widget;

/**
 * Follows the life cycle of the widget it is set on.
 */
public interface WidgetController {

    void onResume(Widget widget);

    void onPause();

    void onDestroy();
}
