/*
 * Runs the whole plug-in once under Robolectric and prints what happens instead of asserting it. A
 * SIM with the VERIZON operator code is loaded over the APN rows from Phone, and its
 * SIM_STATE_CHANGED broadcast schedules jobs. The plug-in bound from ConnmoService then gets two
 * writes, an exec and a commit, and Phone.runQueuedWork hands the queued work to
 * ConnmoBackupService. Afterwards it resets the radio through UtilityService, picks a server in
 * UpdateMenuActivity, and lists the broadcasts that went to the DM service package.
 */
package com.android.sdm.plugins.connmo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.omadm.plugin.DmtData;
import com.android.sdm.plugins.connmo.stubs.ShadowRadioTelephonyManager;
import com.android.sdm.plugins.connmo.stubs.ShadowWorkKeepingJobScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: plays the phone and the OMA DM service around the plug-in under Robolectric.
 * Run it with: mvn -B -q test -Dtest=ConnmoExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWorkKeepingJobScheduler.class, ShadowRadioTelephonyManager.class})
public class ConnmoExample {
    // Prefix of the LTE APN nodes; the profile number and setting name are appended, e.g.
    // 3/Setting/Name.
    private static final String CONNMO = "./ManagedObjects/ConnMO/LTE/APN/";

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        // The phone: its APNs, a Verizon SIM, and the SIM's LOADED broadcast.
        TelephonyManager tm = Phone.setUp(Phone.VERIZON);
        Phone.addApns();
        printApns("APN rows before");
        // The state goes in the "ss" extra, and the subscription index must be Phone.SUB_ID, the
        // subscription Phone set up.
        mApp.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "LOADED")
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, Phone.SUB_ID));
        // Broadcast receivers run on the main looper, so it is idled before the pending jobs are
        // listed.
        idle();
        for (JobInfo job : mApp.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            System.out.println("Scheduled job " + job.getId() + " (" + job.getService() + ")");
        }

        // The DM service: binds the plug-in, writes two nodes, execs one and commits.
        Intent bind = new Intent("com.android.sdm.plugins.connmo.ConnmoPlugin")
                .putExtra("rootPath", "./ManagedObjects/ConnMO");
        // onBind is called directly with the bind intent, whose action selects the plug-in;
        // another action gets null, as ConnmoServiceTest shows.
        ConnmoPlugin plugin = (ConnmoPlugin) Robolectric.buildService(ConnmoService.class, bind)
                .create().get().onBind(bind);
        // Each call prints its result code; 0 only means the work was queued, so the rows stay
        // unchanged until the commit below has run.
        System.out.println("updateLeafNode Name -> " + plugin.updateLeafNode(
                CONNMO + "3/Setting/Name", new DmtData("vzwinternet.example")));
        System.out.println("updateLeafNode IP -> " + plugin.updateLeafNode(
                CONNMO + "1/Setting/IP", new DmtData("IPv4 and IPv6")));
        // Only this APN 2 Disable path is accepted by exec; any other path prints 404.
        System.out.println("exec APN 2 Disable -> " + plugin.exec(
                CONNMO + "2/Setting/Operations/Disable"));
        plugin.commit();
        // The system's JobScheduler runs the queued work.
        Phone.runQueuedWork();
        // Printed after the queued remember, disable and apply work has run in that order, so the
        // changed rows show here.
        printApns("APN rows after");

        // A radio reset.
        Robolectric.buildService(UtilityService.class,
                new Intent("com.android.sdm.plugins.connmo.RESET_RADIO")).create()
                .startCommand(0, 1);
        // The reset goes on over the main looper, so it is idled before the toggle count is read.
        idle();
        // The radio shadow counts each switch; a full reset shows 2 with the radio back on.
        ShadowRadioTelephonyManager radio = Shadow.extract(tm);
        System.out.println("Radio reset: switched " + radio.getToggles() + " times, now "
                + (tm.isRadioOn() ? "on" : "off"));

        // The server menu: the user picks the second server.
        UpdateMenuActivity menu = Robolectric.setupActivity(UpdateMenuActivity.class);
        // The activity places its preference fragment in android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) menu.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("vzw_oma_server"))
                .performClick(fragment.getPreferenceScreen());
        idle();
        // Index 1 is the second entry of the server list, and clicking it sends that choice to the
        // DM service.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        idle();

        // Only broadcasts whose component is in the DM service package are printed, so the
        // example's own SIM_STATE_CHANGED broadcast, which has no component, is skipped.
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            if (sent.getComponent() != null
                    && "com.android.omadm.service".equals(sent.getComponent().getPackageName())) {
                System.out.println("To the DM service: " + sent.getAction() + " "
                        + sent.getExtras());
            }
        }
    }

    // Runs everything posted to the main looper so far.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printApns(String title) {
        System.out.println(title + ":");
        // Only these columns are printed, and each row's dump is flattened onto one line by
        // collapsing whitespace.
        try (Cursor cursor = mApp.getContentResolver().query(Telephony.Carriers.CONTENT_URI,
                new String[] {"numeric", "type", "profile_id", "apn", "protocol",
                        "carrier_enabled", "edited", "user_visible"}, null, null, null)) {
            while (cursor.moveToNext()) {
                System.out.println("  " + DatabaseUtils.dumpCurrentRowToString(cursor)
                        .replaceAll("\\s+", " "));
            }
        }
    }
}
