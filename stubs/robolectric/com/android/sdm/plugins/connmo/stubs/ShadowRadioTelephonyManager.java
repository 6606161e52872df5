/*
 * Stand-in for the phone's radio: Robolectric's TelephonyManager has none (isRadioOn() answers
 * false and toggleRadioOnOff() does nothing). This shadow keeps the radio's power, flips it on
 * toggleRadioOnOff and notifies Telephony.ServiceStateTable.CONTENT_URI, as the phone's service
 * state changes would.
 */
package com.android.sdm.plugins.connmo.stubs;

import android.provider.Telephony;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowRadioTelephonyManager extends ShadowTelephonyManager {

    private boolean mRadioOn = true;
    private int mToggles;

    @Implementation
    protected boolean isRadioOn() {
        return mRadioOn;
    }

    @Implementation
    protected void toggleRadioOnOff() {
        mRadioOn = !mRadioOn;
        mToggles++;
        RuntimeEnvironment.getApplication().getContentResolver()
                .notifyChange(Telephony.ServiceStateTable.CONTENT_URI, null);
    }

    /** How often the radio was switched. */
    public int getToggles() {
        return mToggles;
    }
}
