/*
 * Forwards each content-change notification to the service, which then re-reads the radio state.
 * The callbacks run on the Handler passed to the constructor.
 */
package com.android.sdm.plugins.connmo;

import android.database.ContentObserver;
import android.os.Handler;

class ServiceStateObserver extends ContentObserver {
    final UtilityService service;

    ServiceStateObserver(UtilityService service, Handler handler) {
        super(handler);
        this.service = service;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        this.service.handleServiceStateChanged();
    }
}
