/*
 * Shows a settings screen whose vzw_oma_server list preference sends the chosen DM server URL to
 * the DM service. The activity only hosts UpdateMenuPreferenceFragment as its content. The
 * fragment loads the preference layout and attaches a change listener that builds an explicit
 * broadcast for each new string value.
 */
package com.android.sdm.plugins.connmo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

public class UpdateMenuActivity extends Activity {

    static final String TAG = "UpdateMenuActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        UpdateMenuPreferenceFragment fragment = new UpdateMenuPreferenceFragment();
        // Replacing into android.R.id.content puts the fragment in the window's root content view.
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, fragment).commit();
    }

    static void logd(String s) {
        Log.d(TAG, s);
    }

    /**
     * This fragment shows the update menu preferences.
     */
    public static class UpdateMenuPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle icicle) {
            super.onCreate(icicle);

            addPreferencesFromResource(R.xml.update_menu_list);

            // Send the selected server URL to the OMA DM service.
            ListPreference pref = (ListPreference) findPreference("vzw_oma_server");
            // findPreference returns null when update_menu_list has no vzw_oma_server key, so the
            // layout must define that key as a ListPreference.
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Non-string values send nothing, but the listener still returns true, so the
                    // preference stores any new value.
                    if (newValue instanceof String) {
                        String url = (String) newValue;
                        UpdateMenuActivity.logd("set server URL to " + url);

                        // The explicit component sends the broadcast only to the DM service's
                        // receiver, along with the URL and a fixed server id.
                        Intent intent = new Intent("com.android.omadm.service.set_server_config");
                        ComponentName component = new ComponentName("com.android.omadm.service",
                                "com.android.omadm.service.DMIntentReceiver");
                        intent.setComponent(component);

                        intent.putExtra("ServerURL", url);
                        intent.putExtra("ServerID", "com.vzwdmserver");
                        getActivity().sendBroadcast(intent);

                    }
                    return true;
                }
            });
        }

    }
}
