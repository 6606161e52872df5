/*
 * Builds the Android side that the tests and the example rely on: the telephony content provider,
 * a SIM of a chosen operator on the default subscription, and APN rows for two operators. It also
 * acts as the system's JobScheduler, taking the work that ConnmoBackupService.enqueueWork recorded
 * in ShadowWorkKeepingJobScheduler and handing it to one service instance in order. setUp must
 * come before addApns, since the rows go into the provider that setUp installs.
 */
package com.android.sdm.plugins.connmo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.android.sdm.plugins.connmo.stubs.ShadowWorkKeepingJobScheduler;
import com.android.sdm.plugins.connmo.stubs.TelephonyProviderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

/**
 * The phone's part for the tests and the example: a SIM on subscription 1, the APN rows of its
 * operator and of another one, and the system's running of queued JobIntentService work.
 */
final class Phone {
    /**
     * The subscription every test puts in its intents, and the one whose TelephonyManager the
     * shadow registers.
     */
    static final int SUB_ID = 1;
    static final String VERIZON = "311480";
    static final String OTHER_OPERATOR = "310600";

    private Phone() {
    }

    /** Installs the APN database and a SIM of the given operator as the default subscription. */
    static TelephonyManager setUp(String simOperator) {
        // Registers the APN provider under the telephony authority, which
        // Telephony.Carriers.CONTENT_URI uses.
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "telephony");
        ShadowSubscriptionManager.setDefaultSubscriptionId(SUB_ID);
        // Only the plug-in's broadcasts count from here.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        TelephonyManager tm = RuntimeEnvironment.getApplication()
                .getSystemService(TelephonyManager.class);
        // Lookups of the manager for SUB_ID return this same instance, so the code sees the
        // operator set on the next line.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SUB_ID, tm);
        shadowOf(tm).setSimOperator(simOperator);
        // Discards work left by an earlier test, so runQueuedWork sees only what the current test
        // queues.
        ShadowWorkKeepingJobScheduler.takeWork();
        return tm;
    }

    /** Profiles 1 ims, 2 fota, 3 default, 4 cbs and 5 dun of the SIM's operator, and a default
     * APN of another operator. */
    static void addApns() {
        // Every row starts with protocol IP, and the tests compare against that.
        addApn(VERIZON, "ims", 2, "ims");
        addApn(VERIZON, "fota", 3, "fota");
        // The type holds two entries, and apn() finds this row by its "default" prefix.
        addApn(VERIZON, "default,supl", 0, "internet");
        addApn(VERIZON, "cbs", 4, "cbs");
        addApn(VERIZON, "dun", 1, "tethering");
        addApn(OTHER_OPERATOR, "default", 0, "other.internet");
    }

    private static void addApn(String numeric, String type, int profileId, String apn) {
        ContentValues values = new ContentValues();
        values.put("numeric", numeric);
        values.put("type", type);
        values.put("profile_id", profileId);
        values.put("apn", apn);
        values.put("protocol", "IP");
        resolver().insert(Telephony.Carriers.CONTENT_URI, values);
    }

    /** The APN row of that operator whose type starts with the given one. */
    static ContentValues apn(String numeric, String type) {
        // The LIKE pattern is the type followed by %, so "default" also matches "default,supl",
        // and the first matching row is returned.
        try (Cursor cursor = resolver().query(Telephony.Carriers.CONTENT_URI, null,
                "numeric = ? AND type LIKE ?", new String[] {numeric, type + "%"}, null)) {
            // When nothing matches, the cursor has no row to copy, so callers ask only for rows
            // that addApns inserted.
            cursor.moveToFirst();
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            return row;
        }
    }

    /** Hands each queued work intent to ConnmoBackupService, as the system's JobScheduler does. */
    static void runQueuedWork() {
        // One service instance takes all intents in queue order, so a commit is handled after the
        // writes kept before it.
        ConnmoBackupService service = Robolectric.setupService(ConnmoBackupService.class);
        // setUp calls takeWork to discard the queue, so each run handles what was queued since the
        // last take.
        for (Intent work : ShadowWorkKeepingJobScheduler.takeWork()) {
            service.onHandleWork(work);
        }
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
