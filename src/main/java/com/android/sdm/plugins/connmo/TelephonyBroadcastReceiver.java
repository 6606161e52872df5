/*
 * Reacts to SIM state broadcasts for subscriptions that pass isVerizon or isCellcom. When the SIM
 * is loaded it replays the APN backup at once and registers the restore job; when the SIM is
 * absent it cancels that job.
 */
package com.android.sdm.plugins.connmo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.util.Log;

public final class TelephonyBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnmoTelephonyEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without the extra, the default subscription is used.
        int subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultSubscriptionId());

        // The SIM check runs before the action is read, so subscriptions failing it are ignored
        // for every action.
        if (!ConnmoUtils.isVerizon(context, subId) && !ConnmoUtils.isCellcom(context, subId)) {
            logd("Not a verizon sim.", subId);
            return;
        }

        String intentAction = intent.getAction();

        if (intentAction == null) {
            Log.e(TAG, "intent action is null");
            return;
        }
        logd("XXX ConnmoReceiver intent.getAction(): " + intentAction +
                ", context.getFilesDir().getPath(): " + context.getFilesDir().getPath(), subId);

        if (intentAction.equals("android.intent.action.SIM_STATE_CHANGED")) {
            // Only the LOADED and ABSENT values of the ss extra act; other states and other
            // actions are ignored.
            String simState = intent.getStringExtra("ss");

            if ("LOADED".equals(simState)) {
                logd("SIM LOADED.", subId);
                RestoreAPNService.restoreAPNFromSharedPreference(context, subId, null);
                RestoreAPNService.scheduleJob(context, subId);
            } else if ("ABSENT".equals(simState)) {
                logd("SIM ABSENT.", subId);
                RestoreAPNService.cancelScheduleJob(context, subId);
            }
        }
    }

    private static void logd(String msg, int subId) {
        Log.d(TAG, "[SUBID" + subId + "]" + msg);
    }
}
