/*
 * Forwards every broadcast it receives, unchanged, to the AudioPlayerManager instance obtained for
 * the receiving context, which handles the intent.
 */
package com.tordarex.grimper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvarex.helpers.AudioPlayerManager;

public class AudioActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AudioPlayerManager.getInstance(context).handleAudioPlayerIntent(intent);
    }
}
