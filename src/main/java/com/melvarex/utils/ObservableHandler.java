package com.melvarex.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * A Handler that remembers which tokens have a runnable pending. A token is no longer active once
 * its runnable ran or was removed.
 */
public class ObservableHandler extends Handler {

    private final Set<Integer> activeTokens = new HashSet<>();

    public ObservableHandler(@NonNull Looper looper) {
        super(looper);
    }

    public synchronized boolean hasActiveRunnable(int token) {
        return activeTokens.contains(token);
    }

    public synchronized void postDelayed(int token, long delayMillis, Runnable runnable) {
        activeTokens.add(token);
        postAtTime(() -> {
            synchronized (ObservableHandler.this) {
                activeTokens.remove(token);
            }
            runnable.run();
        }, token, android.os.SystemClock.uptimeMillis() + delayMillis);
    }

    public synchronized void removeCallbacks() {
        removeCallbacksAndMessages(null);
        activeTokens.clear();
    }
}
