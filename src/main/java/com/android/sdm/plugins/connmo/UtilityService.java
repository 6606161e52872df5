package com.android.sdm.plugins.connmo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Timer;

/**
 * Utility Service of connmo plug-in.
 */
public class UtilityService extends Service {

    private static final String TAG = "UtilityService";
    private ContentObserver mServiceStateObserver;
    // Some variables for reset radio.
    private ResetRadioState mResetRadioState = ResetRadioState.RESET_RADIO_OFF;
    private Timer mResetRadioTimer = null;
    /**
     * 150000 ms is 150 s. Each phase of a reset gets its own timer, so a reset that never finishes
     * can take up to 300 s before it is reported as failed.
     */
    private int RESET_RADIO_TIMEOUT = 150000; //ms
    TelephonyManager mTm = null;
    final BroadcastReceiver mPhoneStateReceiver = new PhoneStateReceiver(this);
    
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("onBind() isn't supported.");
    }
    
    /**
     * Only the RESET_RADIO action is handled. The subscription comes from the extra and falls back
     * to the default subscription. During a call, the reset is put off until PhoneStateReceiver
     * sees the idle state.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        int subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, SubscriptionManager.getDefaultSubscriptionId());
        logd("receives: " + action, subId);
        if (! "com.android.sdm.plugins.connmo.RESET_RADIO".equals(action)) {
            Log.w(TAG, "[SUBID" + subId + "] unable to handle intent " + action);
            return;
        }
        // Each start replaces mTm. The receiver and the handlers then act on the subscription of
        // the latest request.
        mTm = ((TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE)).createForSubscriptionId(subId);
        if (mTm == null) {
            Log.e(TAG, "can't get Telephony service");
            return;
        }
        int callState = mTm.getCallState();
        logd("callState=" + callState, subId);
        // The receiver stays registered until the call state becomes idle. It then unregisters
        // itself and calls resetRadio.
        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(mPhoneStateReceiver, intentFilter);
            return;
        }
        if (! resetRadio()) {
            finishResetRadio(false, "error");
        }
    }

    /**
     * Returns true only after the radio has been toggled and the timer started. Any exception
     * gives false. The lock is shared with the timeout and state-change handlers.
     */
    synchronized final boolean resetRadio() {
        logd("resetRadio() is called");
        boolean ret = false;
        try {
            // Register an content observer to monitor ServiceState changed.
            // Normally, we will receive 2 state change messages.
            // 1st change is from other state to STATE_POWER_OFF.
            // 2nd change is from STATE_POWER_OFF to other state.
            // Setup a timer in case a change is not received.
            // If we receive only 1st message, then this situation will be handled when timeout.
            
            if (mTm == null) {
                return ret;
            }

            // The observer is registered before the toggle so that the first state change is not
            // missed.
            registerResetRadioObserver();
            
            // Change status to "to POWER OFF".
            // But first check if the radio has already been turned off.
            boolean isOn = mTm.isRadioOn();
            // If the radio is on, the toggle turns it off and we wait for both changes. If it is
            // off, the toggle turns it on and only the second change is awaited.
            if (isOn) {
                mResetRadioState = ResetRadioState.RESET_RADIO_OFF;
                logd("radio is on now");
            } else {
                // In this case, we doesn't need to wait the 1st state change.
                // Set status to 2nd.
                mResetRadioState = ResetRadioState.RESET_RADIO_ON;
            }
            
            mTm.toggleRadioOnOff();
            startResetRadioTimer();
            ret = true;
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }
        return ret;
    }

    private void registerResetRadioObserver() {
        // The observer is registered only once. A null field means no reset is being watched.
        if (mServiceStateObserver == null) {
            mServiceStateObserver = new ServiceStateObserver(this, new Handler());
            getContentResolver().registerContentObserver(Telephony.ServiceStateTable.CONTENT_URI, true, mServiceStateObserver);
        }
    }

    private void unregisterResetRadioObserver() {
        if (mServiceStateObserver != null) {
            getContentResolver().unregisterContentObserver(mServiceStateObserver);
            mServiceStateObserver = null;
        }
    }

    /**
     * Runs on the Handler thread for every change to the ServiceState table. A change that does
     * not match the expected power state is only logged, and the current timer keeps running.
     */
    final void handleServiceStateChanged() {
        // 1st change is to STATE_POWER_OFF, 2nd change is from STATE_POWER_OFF.
        synchronized (this) {
            if (mResetRadioState == ResetRadioState.RESET_RADIO_OFF) {
                boolean isOn = mTm.isRadioOn();
                // Radio is off: the 1st change has been received, so power the radio on again.
                if (!isOn) {
                    logd("receives STATE_POWER_OFF after power off the radio");
                    // The off-phase timer must be cancelled before a new one is started, or it
                    // would still fire during the on phase.
                    stopResetRadioTimer();
                    mTm.toggleRadioOnOff();
                    mResetRadioState = ResetRadioState.RESET_RADIO_ON;
                    startResetRadioTimer();
                } else {
                    logd("receives NOT STATE_POWER_OFF after power off the radio");
                }
            } else {
                // mResetRadioState is RESET_RADIO_ON.
                // The radio is on again, so the reset is complete.
                boolean isOn = mTm.isRadioOn();
                if (isOn) {
                    logd("receives NOT STATE_POWER_OFF after power on the radio");
                    finishResetRadio(true, "radio has already been resetted");
                } else {
                    logd("receives STATE_POWER_OFF after power on the radio");
                }
            }
        }
    }

    /**
     * A Timer still running, e.g. from an earlier reset request, is cancelled before it is replaced.
     */
    private void startResetRadioTimer() {
        logd("startRadioResetTimer() is called");
        stopResetRadioTimer();
        mResetRadioTimer = new Timer();
        mResetRadioTimer.schedule(new ResetRadioTimerTask(this), RESET_RADIO_TIMEOUT);
        return;
    }

    /**
     * Runs on the Timer thread. Either way the outcome is failure, and the radio is left in
     * whatever state it reached.
     */
    synchronized final void handleResetRadioTimeout() {
        if (mResetRadioState == ResetRadioState.RESET_RADIO_OFF) {
            // Not to receive the '1st' state change message.
            finishResetRadio(false, "Timeout when set radio power off");
        } else {
            // Not to receive the '2ed' state change message.
            finishResetRadio(false, "Timeout when set radio power on");
        }
        return;
    }

    private void stopResetRadioTimer() {
        if (mResetRadioTimer != null) {
            mResetRadioTimer.cancel();
            mResetRadioTimer = null;
        }
    }

    /**
     * Only stops the timer and the observer. success and msg are just logged, and mResetRadioState
     * is left for the next resetRadio to set.
     */
    private void finishResetRadio(boolean success,
            String msg) {
        stopResetRadioTimer();
        unregisterResetRadioObserver();
        logd("finishResetRadio(" + success + "," + msg + ")");
        return;
    }
    
    /**
     * Package-visible so that the receiver can log through it.
     */
    static void logd(String msg) {
        Log.d(TAG, msg);
    }

    private static void logd(String msg, int subId) {
        Log.d(TAG, "[SUBID" + subId + "]" + msg);
    }
}
