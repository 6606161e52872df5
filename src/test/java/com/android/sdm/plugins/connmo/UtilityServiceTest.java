/*
 * Checks the radio reset in UtilityService: the RESET_RADIO action turns the radio off and back
 * on, waiting for the call state to go idle before it starts. Once the reset is done or has timed
 * out, no observer, receiver or timer is left behind. ShadowRadioTelephonyManager counts the
 * switches, so a full reset reads 2 with the radio on.
 */
package com.android.sdm.plugins.connmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.sdm.plugins.connmo.stubs.ShadowRadioTelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRadioTelephonyManager.class)
public class UtilityServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private TelephonyManager mTm;
    private ShadowRadioTelephonyManager mRadio;

    @Before
    public void setUp() {
        mTm = Phone.setUp(Phone.VERIZON);
        // Shadow.extract returns the counting shadow registered through @Config.
        mRadio = Shadow.extract(mTm);
    }

    private UtilityService start(String action) {
        Intent intent = new Intent(action)
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, Phone.SUB_ID);
        // Delivers the intent through startCommand with flags 0 and start id 1.
        return Robolectric.buildService(UtilityService.class, intent).create()
                .startCommand(0, 1).get();
    }

    private void assertResetFinished(UtilityService service) {
        // A finished reset has unregistered its service state observer and cleared its timer
        // field.
        assertTrue(shadowOf(mApp.getContentResolver())
                .getContentObservers(Telephony.ServiceStateTable.CONTENT_URI).isEmpty());
        assertNull(ReflectionHelpers.getField(service, "mResetRadioTimer"));
    }

    @Test
    public void resetTurnsTheRadioOffAndOnAgain() {
        UtilityService service = start("com.android.sdm.plugins.connmo.RESET_RADIO");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, mRadio.getToggles());
        assertTrue(mTm.isRadioOn());
        assertResetFinished(service);
    }

    @Test
    public void duringACallTheResetWaitsForIdle() {
        // An off-hook call must hold the reset back.
        shadowOf(mTm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        UtilityService service = start("com.android.sdm.plugins.connmo.RESET_RADIO");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mRadio.getToggles());

        shadowOf(mTm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The phone state broadcast wakes the waiting reset, which then sees the idle state and
        // runs.
        mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, mRadio.getToggles());
        // After the reset, its phone state receiver is unregistered.
        assertTrue(shadowOf(mApp).getReceiversForIntent(
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)).isEmpty());
        assertResetFinished(service);
    }

    @Test
    public void anotherActionDoesNothing() {
        // Any other action switches nothing.
        start("com.android.sdm.plugins.connmo.OTHER");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mRadio.getToggles());
    }

    @Test
    public void aPhaseThatTimesOutEndsTheReset() {
        UtilityService service = start("com.android.sdm.plugins.connmo.RESET_RADIO");
        // The timeout handler is called before any looper work runs, and it alone must leave
        // everything cleaned up.
        service.handleResetRadioTimeout();
        assertResetFinished(service);
    }
}
