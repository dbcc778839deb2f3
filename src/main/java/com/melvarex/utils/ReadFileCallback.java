/*
 * Callback that receives the data read from a file as one string.
 */
package com.melvarex.utils;

public interface ReadFileCallback {
    void onReturnData(String data);
}
