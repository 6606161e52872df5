/*
 * Runs background work for this plugin on a job queue keyed by JOB_ID. It can disable LTE APN 2 by
 * writing false to its Disable node, remember tree values in a file for later, and apply the
 * remembered values. Callers enqueue intents through enqueueWork, and onHandleWork dispatches on
 * the action and subscription ID. The remember and apply actions share mDelayProps, a property
 * file opened lazily by getDelayProps, which must run before that file is read or written.
 */
package com.android.sdm.plugins.connmo;

import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.android.omadm.plugin.DmtData;
import com.android.sdm.plugins.connmo.util.SafeProperties;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

public class ConnmoBackupService extends JobIntentService {
    private static final String TAG = "ConnmoBackupService";
    private static final boolean DBG = ConnmoPlugin.DBG;

    private static final int JOB_ID = 1001;

    static final String ACTION_DISABLE_APN2 =
            "com.android.sdm.plugins.connmo.DISABLE_APN2";
    static final String ACTION_REMEMBER_DELAY_DATA =
            "com.motorola.android.sdm.plugins.REMEMBER_DELAY_DATA";
    static final String ACTION_HANDLE_DELAY_DATA =
            "com.motorola.android.sdm.plugins.HANDLE_DELAY_DATA";

    static final String EXTRA_DATA_PATH = "DATA_PATH";
    static final String EXTRA_DATA_VALUE = "DATA_VALUE";

    static final String APN2_DISABLE_NODE =
            "./ManagedObjects/ConnMO/LTE/APN/2/Setting/Operations/Disable";
    private static final String DELAY_DATA_FILENAME = "delayData";

    /**
     * Set in onCreate and used both for tree updates and for locating the files directory.
     */
    private Context mContext;
    private SafeProperties mDelayProps = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ConnmoBackupService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // When the intent carries no subscription index, the work targets the default
        // subscription; the ID is passed to each update and tagged on every log line.
        int subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultSubscriptionId());
        String action = intent.getAction();
        logi("Requested action: " + action, subId);
        if (ACTION_DISABLE_APN2.equals(action)) {
            int ret = disableAPN2(subId);
            // Only 0 from updateValue counts as success.
            if (ret == 0) {
                logi("APN2 is disabled", subId);
            } else {
                logi("Error in disabling APN2", subId);
            }
        } else if (ACTION_REMEMBER_DELAY_DATA.equals(action)) {
            String path = intent.getStringExtra(EXTRA_DATA_PATH);
            String value = intent.getStringExtra(EXTRA_DATA_VALUE);
            getDelayProps(subId);
            // If either extra is missing or the file could not be opened, both extras are logged
            // and nothing is stored.
            if (path != null && value != null && mDelayProps != null) {
                try {
                    mDelayProps.setProperty(path, value);
                } catch (IOException e) {
                    loge(e.toString(), subId);
                }
            } else {
                loge("path=" + path + " value=" + value, subId);
            }
        } else if (ACTION_HANDLE_DELAY_DATA.equals(action)) {
            getDelayProps(subId);
            handleDelayData(subId);
        }
    }

    /**
     * Returns the result of ConnmoUtils.updateValue unchanged, which onHandleWork compares against
     * 0.
     */
    private int disableAPN2(int subId) {
        DmtData data = new DmtData(false);
        return ConnmoUtils.updateValue(mContext, APN2_DISABLE_NODE, data, subId);
    }

    private void handleDelayData(int subId) {
        if (DBG) logd("enter handleDelayData()", subId);
        // A null store means the file could not be opened, so there is nothing to apply.
        if (mDelayProps == null) {
            return;
        }
        Enumeration<?> names = mDelayProps.propertyNames();
        while (names.hasMoreElements()) {
            String path = (String) names.nextElement();
            // Stored as "<format>:<value>"
            String data = mDelayProps.getProperty(path);
            // For a stored value "1:abc", format is the digit 1 and value is "abc", so the format
            // must be a single digit followed by exactly one separator character.
            int format = Integer.parseInt(data.substring(0, 1));
            String value = data.substring(2);
            ConnmoUtils.updateValue(mContext, path, new DmtData(value, format), subId);
            try {
                // Each entry is removed after its update is attempted, so a later handle action
                // does not write it again.
                mDelayProps.removeProperty(path);
            } catch (IOException e) {
                loge(e.toString(), subId);
            }
        }
    }

    private void getDelayProps(int subId) {
        // The store is created once per service instance and reused by later calls; on IOException
        // the field stays null, which both callers treat as having no store.
        if (mDelayProps == null) {
            try {
                mDelayProps = new SafeProperties(new File(mContext.getFilesDir(),
                        DELAY_DATA_FILENAME));
            } catch (IOException e) {
                mDelayProps = null;
                loge("can't create mDelayProps:" + e.toString(), subId);
            }
        }
    }

    /**
     * Prefixes each message with the subscription ID so entries for different subscriptions can be
     * told apart.
     */
    private static void logd(String message, int subId) {
        Log.d(TAG, "[SUBID" + subId + "] " + message);
    }

    private static void logi(String message, int subId) {
        Log.i(TAG, "[SUBID" + subId + "] " + message);
    }

    private static void loge(String message, int subId) {
        Log.e(TAG, "[SUBID" + subId + "] " + message);
    }
}
