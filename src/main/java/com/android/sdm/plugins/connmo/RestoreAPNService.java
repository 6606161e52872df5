/*
 * Job service that replays the backed-up APN changes of one subscription when the carriers
 * provider or a per-subscription restore URI reports a change. scheduleJob registers a
 * content-triggered job per subscription, and onStartJob runs restoreAPNFromSharedPreference on a
 * background thread. The completion callback finishes the job and schedules it again, so that
 * later changes are seen too. A change on the restore URI also broadcasts a configuration-update
 * request to the DM service.
 */
package com.android.sdm.plugins.connmo;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PersistableBundle;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.android.omadm.plugin.DmtData;

import java.util.Arrays;
import java.util.Map;

public class RestoreAPNService extends JobService {

    private static final String TAG = "RestoreAPNService";
    /**
     * Base of the per-subscription restore URI; the subscription id is appended both when
     * registering the trigger and when checking which URI fired.
     */
    public static Uri RESTORE_URI = Uri.parse("content://telephony/carriers/restore/subId/");

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Falls back to the invalid id when the extra is missing, and scheduleJob then declines to
        // reschedule.
        int subid = jobParameters.getExtras().getInt(
                SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        Uri uri = Uri.withAppendedPath(RESTORE_URI, String.valueOf(subid));
        Uri[] uris = jobParameters.getTriggeredContentUris();

        // processed is true only when this subscription's restore URI is among the URIs that
        // fired; a change to the carriers table alone leaves it false.
        boolean processed = (uris != null &&
                Arrays.asList(uris).contains(uri));

        // A content-triggered job fires once, so the callback reschedules it after jobFinished to
        // keep observing the URIs.
        Runnable callback = () -> {
            jobFinished(jobParameters, false);
            scheduleJob(RestoreAPNService.this, subid);
        };

        if (processed) {
            Log.d(TAG, "Triggered by restore uri.");
            restoreAPNFromSharedPreference(this, subid, callback);
            // The broadcast is sent right away, while the restore thread may still be running.
            triggerDMSession(this, subid);
        } else {
            Log.d(TAG, "Triggered by APN changed.");
            restoreAPNFromSharedPreference(this, subid, callback);
        }

        // Returning true keeps the job open until the callback calls jobFinished from the restore
        // thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // false asks the scheduler not to reschedule a stopped job.
        return false;
    }

    public static void scheduleJob(Context context, int subid) {
        Log.d(TAG, "Schedule JobService for restoring APN. subid: " + subid);

        if (subid != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            Uri uri = Uri.withAppendedPath(RESTORE_URI, String.valueOf(subid));
            // The job id, 10000 plus the subscription id, is shared with cancelScheduleJob, and
            // scheduling again under the same id replaces the earlier job.
            JobInfo.Builder builder = new JobInfo.Builder(10000 + subid,
                    new ComponentName(context, RestoreAPNService.class));
            PersistableBundle bundle = new PersistableBundle();
            bundle.putInt(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subid);

            // A maximum delay of 0 runs the job as soon as a change on either URI is seen.
            builder.setTriggerContentMaxDelay(0);
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(uri,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                    Telephony.Carriers.CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
            builder.setExtras(bundle);

            JobInfo job = builder.build();

            scheduler.schedule(job);
        }
    }

    public static void cancelScheduleJob(Context context, int subid) {
        Log.d(TAG, "Cancel Jobservice. subid: " + subid);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(10000 + subid);
    }

    /**
     * Sends an explicit broadcast to the DM service receiver carrying the subscription, a fixed
     * server id and type 5.
     */
    private void triggerDMSession(Context context, int subid) {
        Log.d(TAG, "Trigger OMA DM");
        Intent intent = new Intent("com.android.omadm.service.CONFIGURATION_UPDATE");
        intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subid);
        intent.putExtra("ServerID", "com.vzwdmserver");
        intent.putExtra("TYPE", 5);

        ComponentName component = new ComponentName("com.android.omadm.service",
                "com.android.omadm.service.DMIntentReceiver");
        intent.setComponent(component);
        context.sendBroadcast(intent);
    }

    public static void restoreAPNFromSharedPreference(Context context, int subid,
            Runnable callback) {
        Log.d(TAG, "restoreAPNFromSharedPreference");
        SharedPreferences sharedPref = context.getSharedPreferences(
                ConnmoUtils.SP_NAME + subid, Context.MODE_PRIVATE);

        // The entries are read on the calling thread and then replayed on a new thread, so
        // provider queries and updates stay off the caller's thread.
        Map<String, ?> prefs = sharedPref.getAll();

        new Thread(() -> {
            for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue().toString();

                if (key != null && value != null) {
                    // A backup stored under a full Enable or Disable path is removed here, and the
                    // updateValue call below backs it up again under the shared parent key, so
                    // old-form keys move to the new form.
                    if (ConnmoUtils.isCarrierEnabledApnNodes(key)) {
                        ConnmoUtils.cleanupBackupAPN(context, key, subid);
                    }

                    // Shared parent keys are turned back into an Enable or Disable path from the
                    // stored value, because updateValue needs the operation segment to find its
                    // node.
                    if (ConnmoUtils.isFormattedCarrierEnabledPath(key)) {
                        key = ConnmoUtils.restoreCarrierEnabledApnNodePath(key, value);
                    }

                    Log.d(TAG, "Restore APN, key: " + key + " value:" + value);

                    // save false skips rows whose edited column is 1; the returned code is
                    // ignored.
                    ConnmoUtils.updateValue(context, key, new DmtData(value), subid, false);
                } else {
                    Log.d(TAG, "Key or value is null, key: " + key + " value:" + value);
                }
            }

            // The callback runs once, after every entry has been tried; callers that pass null get
            // no completion signal.
            if (callback != null) {
                callback.run();
            }
        }).start();
    }
}
