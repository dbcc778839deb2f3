package com.melvarex.views.widget;

/**
 * Back navigation requested from inside a view, such as a toolbar's navigation button.
 */
public interface BackPressedCallback {

    void onBackPressed();
}
