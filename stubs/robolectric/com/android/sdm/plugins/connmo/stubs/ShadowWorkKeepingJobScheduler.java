/*
 * Stand-in for the system JobScheduler's running of JobIntentService work: Robolectric's
 * JobScheduler drops the JobWorkItem that JobIntentService.enqueueWork hands it. This shadow keeps
 * each one, so that its intent can be handed to the service's onHandleWork, as the system would.
 */
package com.android.sdm.plugins.connmo.stubs;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowWorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    // Static: JobIntentService keeps the scheduler that it first got for a service.
    private static final List<Intent> sWork = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (sWork) {
            sWork.add(work.getIntent());
        }
        return super.enqueue(job, work);
    }

    /** The intents of the work queued so far, oldest first; the queue is then empty. */
    public static List<Intent> takeWork() {
        synchronized (sWork) {
            List<Intent> work = new ArrayList<>(sWork);
            sWork.clear();
            return work;
        }
    }
}
