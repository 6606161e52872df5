/*
 * Checks the plug-in's binder calls end to end through ConnmoBackupService. Writes stay pending
 * until commit, then change only the SIM operator's rows and are backed up per subscription. The
 * APN 2 exec disables only the fota row, and a write without a value is not kept. Queued work runs
 * only when Phone.runQueuedWork is called, which lets each test check state between queuing and
 * running.
 */
package com.android.sdm.plugins.connmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.omadm.plugin.DmtData;
import com.android.sdm.plugins.connmo.stubs.ShadowWorkKeepingJobScheduler;
import com.android.sdm.plugins.connmo.util.SafeProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkKeepingJobScheduler.class)
public class ConnmoPluginTest {
    private static final String NAME_3 = "./ManagedObjects/ConnMO/LTE/APN/3/Setting/Name";
    private static final String IP_1 = "./ManagedObjects/ConnMO/LTE/APN/1/Setting/IP";
    private static final String DISABLE_2 =
            "./ManagedObjects/ConnMO/LTE/APN/2/Setting/Operations/Disable";

    private ConnmoPlugin mPlugin;

    @Before
    public void setUp() {
        Phone.setUp(Phone.VERIZON);
        Phone.addApns();
        // setupService creates the service before onBind, and the bind action selects the plug-in.
        mPlugin = (ConnmoPlugin) Robolectric.setupService(ConnmoService.class)
                .onBind(new Intent("com.android.sdm.plugins.connmo.ConnmoPlugin"));
    }

    @Test
    public void writesReachTheApnsOnCommit() {
        assertEquals(0, mPlugin.updateLeafNode(NAME_3, new DmtData("vzwinternet.dm")));
        assertEquals(0, mPlugin.updateLeafNode(IP_1, new DmtData("IPv4 and IPv6")));
        // Running the queued remember work before the commit must leave the rows alone, shown by
        // the default row still named internet.
        Phone.runQueuedWork();
        assertEquals("internet", Phone.apn(Phone.VERIZON, "default").getAsString("apn"));

        // The commit queues the apply step, which needs one more run of the queued work.
        mPlugin.commit();
        Phone.runQueuedWork();

        ContentValues internet = Phone.apn(Phone.VERIZON, "default");
        // Profile 3 reaches the default row and profile 1 the ims row, and the IP text ends up
        // stored as IPV4V6.
        assertEquals("vzwinternet.dm", internet.getAsString("apn"));
        // A row changed by a DM write is expected to carry edited 4 and user_visible 1.
        assertEquals(4, (int) internet.getAsInteger("edited"));
        assertEquals(1, (int) internet.getAsInteger("user_visible"));
        ContentValues ims = Phone.apn(Phone.VERIZON, "ims");
        assertEquals("IPV4V6", ims.getAsString("protocol"));
        assertEquals(4, (int) ims.getAsInteger("edited"));
        // The other operator's default row shares the type but not the numeric, so it keeps its
        // name and edited 0.
        ContentValues other = Phone.apn(Phone.OTHER_OPERATOR, "default");
        assertEquals("other.internet", other.getAsString("apn"));
        assertEquals(0, (int) other.getAsInteger("edited"));

        // Backups are kept in preferences named with the subscription id appended, keyed by node
        // path, and they hold the plain value without the format prefix.
        SharedPreferences backup = RuntimeEnvironment.getApplication().getSharedPreferences(
                "backup_apn_sp" + Phone.SUB_ID, Context.MODE_PRIVATE);
        assertEquals("vzwinternet.dm", backup.getString(NAME_3, null));
        assertEquals("IPv4 and IPv6", backup.getString(IP_1, null));
    }

    @Test
    public void execOfApn2DisableDisablesTheFotaApn() {
        // Disable of any profile other than 2 is rejected with 404 and queues nothing.
        assertEquals(404, mPlugin.exec("./ManagedObjects/ConnMO/LTE/APN/3/Setting/Operations/Disable"));
        assertEquals(0, mPlugin.exec(DISABLE_2));
        Phone.runQueuedWork();

        assertEquals(0, (int) Phone.apn(Phone.VERIZON, "fota").getAsInteger("carrier_enabled"));
        assertEquals(1, (int) Phone.apn(Phone.VERIZON, "default").getAsInteger("carrier_enabled"));
        // The disable step logs under the ConnmoBackupService tag, which is read back through
        // ShadowLog.
        assertTrue(ShadowLog.getLogsForTag("ConnmoBackupService").stream()
                .anyMatch(log -> log.msg.endsWith("APN2 is disabled")));
    }

    @Test
    public void aWriteWithoutValueIsNotKept() throws Exception {
        ConnmoBackupService service = Robolectric.setupService(ConnmoBackupService.class);
        // The intent carries a path but no DATA_VALUE extra.
        service.onHandleWork(new Intent("com.motorola.android.sdm.plugins.REMEMBER_DELAY_DATA")
                .putExtra("DATA_PATH", NAME_3));

        // Kept writes are read back from the delayData file in the app's files directory, and
        // nothing may be stored under this path.
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "delayData");
        assertNull(new SafeProperties(store).getProperty(NAME_3));
    }
}
