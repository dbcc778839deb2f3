package com.melvarex.viewer.events;

/**
 * Posted when a page view has finished rendering its page.
 */
public class PageLoadedEvent {
}
