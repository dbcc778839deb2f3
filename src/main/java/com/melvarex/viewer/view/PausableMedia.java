/*
 * Media that can be paused, as on deactivation.
 */
package com.melvarex.viewer.view;

public interface PausableMedia {
    void pauseMedia();
}
