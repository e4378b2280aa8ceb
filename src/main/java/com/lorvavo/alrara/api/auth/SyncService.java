/*
 * Service whose binder comes from one WilmaSyncAdapter, held in a static field and shared by all
 * instances. onCreate builds it once under syncLock, so overlapping creations still make only one
 * adapter. onBind depends on onCreate having run first.
 */
package com.lorvavo.alrara.api.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
    private static WilmaSyncAdapter syncAdapter = null;
    private static final Object syncLock = new Object();

    public SyncService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = syncAdapter.getSyncAdapterBinder();
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new WilmaSyncAdapter(getApplicationContext(), true);
            }
        }
    }
}
