/*
 * Checks that picking an entry from the server list of UpdateMenuActivity sends a single
 * set_server_config broadcast to the DM service's DMIntentReceiver, with the chosen entry value as
 * ServerURL and the fixed ServerID.
 */
package com.android.sdm.plugins.connmo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateMenuActivityTest {

    @Test
    public void choosingAServerSendsItToTheDmService() {
        UpdateMenuActivity activity = Robolectric.setupActivity(UpdateMenuActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ListPreference servers = (ListPreference) fragment.findPreference("vzw_oma_server");

        // The click opens the list as a dialog, which exists only once the main looper has run.
        servers.performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Choosing item 1 sends the broadcast through the main looper, hence the second idle.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        Intent intent = sent.get(0);
        assertEquals("com.android.omadm.service.set_server_config", intent.getAction());
        assertEquals("com.android.omadm.service.DMIntentReceiver",
                intent.getComponent().getClassName());
        assertEquals("com.android.omadm.service", intent.getComponent().getPackageName());
        // ServerURL is the entry value at the chosen index, not its label.
        assertEquals(servers.getEntryValues()[1], intent.getStringExtra("ServerURL"));
        assertEquals("com.vzwdmserver", intent.getStringExtra("ServerID"));
    }
}
