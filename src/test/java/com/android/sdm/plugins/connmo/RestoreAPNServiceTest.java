/*
 * Checks RestoreAPNService, the job that puts DM-written values back into APN rows that were
 * changed later. Each test backs up a write through ConnmoUtils.updateValue, overwrites the row,
 * then starts the job with the content URIs the system would report. The restore URI also leads to
 * a configuration update broadcast to the DM service, while a plain carriers change does not. Rows
 * marked edited 1 are left alone, operation nodes are replayed from their last value, and every
 * run must finish the job and schedule it again.
 */
package com.android.sdm.plugins.connmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PersistableBundle;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;

import com.android.omadm.plugin.DmtData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestoreAPNServiceTest {
    private static final String LTE = "./ManagedObjects/ConnMO/LTE/APN/";
    private static final String NAME_3 = LTE + "3/Setting/Name";
    private static final String IP_1 = LTE + "1/Setting/IP";
    /**
     * The per-subscription restore URI; among the triggers, it is what leads to the DM session
     * request.
     */
    private static final Uri RESTORE_URI =
            Uri.parse("content://telephony/carriers/restore/subId/" + Phone.SUB_ID);

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Phone.setUp(Phone.VERIZON);
        Phone.addApns();
    }

    /** A DM write, backed up, and a later change of the row by someone else. */
    private void dmWriteThenChange(String path, String value, String type, String column,
            Object changed, int edited) {
        // updateValue changes the row at once and records the value in the subscription's backup.
        ConnmoUtils.updateValue(mApp, path, new DmtData(value), Phone.SUB_ID);
        ContentValues values = new ContentValues();
        values.put(column, changed.toString());
        // The edited value decides the outcome: rows set to 0 are restored, while the ims row set
        // to 1 keeps its change.
        values.put("edited", edited);
        // Matches by operator and type prefix as Phone.apn does, so only the SIM operator's row
        // changes.
        mApp.getContentResolver().update(Telephony.Carriers.CONTENT_URI, values,
                "numeric = ? AND type LIKE ?", new String[] {Phone.VERIZON, type + "%"});
    }

    /** Starts the job as the system does when one of its content URIs changed. */
    private RestoreAPNService runJob(Uri... triggers) throws InterruptedException {
        PersistableBundle extras = new PersistableBundle();
        extras.putInt(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, Phone.SUB_ID);
        // Job id 10000 plus the subscription, 10001 here, carrying the subscription index, the
        // changed URIs and the telephony authority.
        JobParameters params = new JobParameters(null, null, 10000 + Phone.SUB_ID, extras, null,
                null, 0, false, false, false, triggers, new String[] {"telephony"}, null);
        RestoreAPNService service = Robolectric.setupService(RestoreAPNService.class);
        // true means the work goes on after onStartJob returns, so the test waits for the
        // reschedule below.
        assertTrue(service.onStartJob(params));
        awaitRescheduled();
        // The job must have reported itself finished by the time the reschedule is seen.
        assertTrue(shadowOf(service).getIsJobFinished());
        return service;
    }

    private static void awaitRescheduled() throws InterruptedException {
        JobScheduler scheduler = RuntimeEnvironment.getApplication()
                .getSystemService(JobScheduler.class);
        // Polls every 10 ms for up to 500 tries, about 5 seconds, until a job with the same id is
        // pending again.
        for (int i = 0; i < 500 && scheduler.getPendingJob(10000 + Phone.SUB_ID) == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(scheduler.getPendingJob(10000 + Phone.SUB_ID));
    }

    @Test
    public void theRestoreUriRestoresAndAsksForADmSession() throws Exception {
        dmWriteThenChange(NAME_3, "vzwinternet.dm", "default", "apn", "internet", 0);

        // The restore URI arrives together with the carriers URI.
        runJob(RESTORE_URI, Telephony.Carriers.CONTENT_URI);

        assertEquals("vzwinternet.dm", Phone.apn(Phone.VERIZON, "default").getAsString("apn"));
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // Exactly one broadcast is expected: the session request to the DM receiver with the
        // server id, a TYPE of 5 and the subscription.
        assertEquals(1, sent.size());
        Intent session = sent.get(0);
        assertEquals("com.android.omadm.service.CONFIGURATION_UPDATE", session.getAction());
        assertEquals("com.android.omadm.service/.DMIntentReceiver",
                session.getComponent().flattenToShortString());
        assertEquals("com.vzwdmserver", session.getStringExtra("ServerID"));
        assertEquals(5, session.getIntExtra("TYPE", 0));
        assertEquals(Phone.SUB_ID,
                session.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1));
    }

    @Test
    public void aCarriersChangeRestoresAllButUserEditedRows() throws Exception {
        dmWriteThenChange(NAME_3, "vzwinternet.dm", "default", "apn", "internet", 0);
        // The ims change is marked edited 1, so it must survive the job.
        dmWriteThenChange(IP_1, "IPv4 and IPv6", "ims", "protocol", "IPV6", 1);

        runJob(Telephony.Carriers.CONTENT_URI);

        assertEquals("vzwinternet.dm", Phone.apn(Phone.VERIZON, "default").getAsString("apn"));
        assertEquals("IPV6", Phone.apn(Phone.VERIZON, "ims").getAsString("protocol"));
        // Without the restore URI, no session is requested.
        assertTrue(shadowOf(mApp).getBroadcastIntents().isEmpty());
    }

    @Test
    public void enableAndDisableAreKeptUnderOperationsAndReplayedByValue() throws Exception {
        String vzw800 = "./ManagedObjects/ConnMO/VZW800/APN/5/Setting/Operations";
        // Enable and Disable of one profile share a single backup key, the Operations node, so the
        // later write replaces the earlier one.
        ConnmoUtils.updateValue(mApp, LTE + "3/Setting/Operations/Enable", new DmtData(true),
                Phone.SUB_ID);
        dmWriteThenChange(LTE + "3/Setting/Operations/Disable", "false", "default",
                "carrier_enabled", 1, 0);
        ConnmoUtils.updateValue(mApp, vzw800 + "/Disable", new DmtData(false), Phone.SUB_ID);
        dmWriteThenChange(vzw800 + "/Enable", "true", "dun", "carrier_enabled", 0, 0);

        // Four writes leave two keys, one per Operations node.
        assertEquals(2, mApp.getSharedPreferences("backup_apn_sp" + Phone.SUB_ID,
                Context.MODE_PRIVATE).getAll().size());
        // The value kept is the last one written, here false from Disable.
        assertEquals("false", mApp.getSharedPreferences("backup_apn_sp" + Phone.SUB_ID,
                Context.MODE_PRIVATE).getString(LTE + "3/Setting/Operations", null));

        runJob(Telephony.Carriers.CONTENT_URI);

        // The job sets carrier_enabled from the kept value, false to 0 and true to 1, whichever
        // node name wrote it.
        assertEquals(0, (int) Phone.apn(Phone.VERIZON, "default").getAsInteger("carrier_enabled"));
        assertEquals(1, (int) Phone.apn(Phone.VERIZON, "dun").getAsInteger("carrier_enabled"));
    }
}
