/*
 * Empty event class with no fields; its type alone tells subscribers what happened.
 */
package com.melvarex.events;

public class DataLoadedEvent {
}
