/*
 * Bound and then started by MainActivity, this service waits for the app's task to be removed from
 * recents; it then cleans up the shared GenericMagDataHolder resources and stops itself.
 */
package com.tordarex.grimper;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OnClearFromRecentService extends Service {
    private IBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LocalBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The task was removed from recents: release the app resources
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        if (genericMagDataHolder != null) {
            genericMagDataHolder.cleanupResources();
        }
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: after being killed, the system does not recreate it.
        return START_NOT_STICKY;
    }

    public class LocalBinder extends Binder {
        public OnClearFromRecentService getService() {
            return OnClearFromRecentService.this;
        }
    }
}
