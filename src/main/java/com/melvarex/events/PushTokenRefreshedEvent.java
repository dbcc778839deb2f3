/*
 * Event carrying a push token string, fixed at construction.
 */
package com.melvarex.events;

public class PushTokenRefreshedEvent {

    private final String token;

    public PushTokenRefreshedEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
