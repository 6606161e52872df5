/*
 * Checks the SIM state receiver. A LOADED SIM with the VERIZON operator code schedules the restore
 * job for its subscription and restores backed-up APN values, and an ABSENT state cancels that
 * job. A SIM of another operator schedules nothing. It also pins down how isCellcom separates
 * carriers by operator code and group id.
 */
package com.android.sdm.plugins.connmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.omadm.plugin.DmtData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelephonyBroadcastReceiverTest {
    /**
     * The restore job id for a subscription, 10001 for SUB_ID 1.
     */
    private static final int JOB_ID = 10000 + Phone.SUB_ID;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private TelephonyManager mTm;

    @Before
    public void setUp() {
        mTm = Phone.setUp(Phone.VERIZON);
        Phone.addApns();
    }

    private void simState(String state) {
        mApp.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", state)
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, Phone.SUB_ID));
        // The receiver runs on the main looper, so it is idled before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLoadedVerizonSimRestoresAndSchedulesTheJobUntilItIsRemoved() throws Exception {
        ConnmoUtils.updateValue(mApp, "./ManagedObjects/ConnMO/LTE/APN/3/Setting/Name",
                new DmtData("vzwinternet.dm"), Phone.SUB_ID);
        ContentValues values = new ContentValues();
        values.put("apn", "internet");
        // The row gets its old name back after the backup, so the restore has something to undo.
        mApp.getContentResolver().update(Telephony.Carriers.CONTENT_URI, values,
                "apn = 'vzwinternet.dm'", null);

        simState("LOADED");

        assertNotNull(mApp.getSystemService(JobScheduler.class).getPendingJob(JOB_ID));
        // The restore runs off the main looper, so this polls every 10 ms for up to about 5
        // seconds until the name changes.
        for (int i = 0; i < 500 && "internet".equals(
                Phone.apn(Phone.VERIZON, "default").getAsString("apn")); i++) {
            Thread.sleep(10);
        }
        assertEquals("vzwinternet.dm", Phone.apn(Phone.VERIZON, "default").getAsString("apn"));

        simState("ABSENT");
        // ABSENT must cancel the pending job for the subscription.
        assertNull(mApp.getSystemService(JobScheduler.class).getPendingJob(JOB_ID));
    }

    @Test
    public void anotherOperatorsSimIsLeftAlone() {
        shadowOf(mTm).setSimOperator("26201");
        simState("LOADED");
        // Checks that no job at all is pending, not only that none has JOB_ID.
        assertTrue(mApp.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void cellcomNeedsItsGid1OnSharedOperatorCodes() {
        // isCellcom is true for 310600 without a group id; for 311480 it depends on the group id
        // level 1, false for one value and true for the other.
        shadowOf(mTm).setSimOperator("310600");
        assertTrue(ConnmoUtils.isCellcom(mApp, Phone.SUB_ID));
        shadowOf(mTm).setSimOperator("311480");
        shadowOf(mTm).setGroupIdLevel1("BA01270000000000");
        assertFalse(ConnmoUtils.isCellcom(mApp, Phone.SUB_ID));
        shadowOf(mTm).setGroupIdLevel1("BA00040000000000");
        assertTrue(ConnmoUtils.isCellcom(mApp, Phone.SUB_ID));
    }
}
