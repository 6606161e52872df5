/*
 * Holds off a radio reset while a call is active. On each phone-state broadcast it reads the call
 * state from the service's TelephonyManager. Once the state is idle, it unregisters itself and
 * asks the service to reset the radio.
 */
package com.android.sdm.plugins.connmo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

class PhoneStateReceiver extends BroadcastReceiver {
    final UtilityService service;

    PhoneStateReceiver(UtilityService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UtilityService.logd("ACTION_PHONE_STATE_CHANGED onReceive " + intent.toString());
        String action = intent.getAction();
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            // The service's mTm must already be set when this receiver is registered.
            int callState = this.service.mTm.getCallState();
            UtilityService.logd("CALL_STATE_IDLE " + callState);
            if (callState == TelephonyManager.CALL_STATE_IDLE) {
                // Unregistering before the reset means the reset starts only once, even if more
                // idle broadcasts arrive.
                this.service.unregisterReceiver(this.service.mPhoneStateReceiver);
                this.service.resetRadio();
            }
        }
    }
}
