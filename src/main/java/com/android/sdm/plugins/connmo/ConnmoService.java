/*
 * Binds a new ConnmoPlugin only when the bind intent's action equals ConnmoPlugin's class name.
 * For any other action onBind returns null, so the client gets no binder.
 */
package com.android.sdm.plugins.connmo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ConnmoService extends Service {

    private final String TAG = "DM_ConnmoService";

    @Override
    public IBinder onBind(Intent intent) {
        if (ConnmoPlugin.class.getName().equals(intent.getAction())) {
            Log.d(TAG, "rootPath: " + intent.getStringExtra("rootPath"));
            // Each successful bind creates a separate plugin instance with this service as its
            // context.
            return new ConnmoPlugin(this);
        }

        Log.d(TAG, "Invalid action name, return null!");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "Enter onUnbind");
        return super.onUnbind(intent);
    }

}
