package org.selnolin.poultrymgr.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.selnolin.poultrymgr.adapter.SyncAdapter;

/**
 * Hands the sync framework the SyncAdapter that runs the automatic portal backups scheduled in
 * the settings (res/xml/syncadapter.xml).
 */
public class SyncService extends Service {

    private static final Object LOCK = new Object();
    /** One adapter for the whole process, as the framework may bind the service many times. */
    private static SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
