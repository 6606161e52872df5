/*
 * Checks ConnmoUtils.updateValue directly against the APN rows from Phone, including its result
 * codes. It returns 1 for a profile outside 1 to 5, 404 when no row matches by type, network
 * bitmask or carrier, and 0 otherwise. It also pins down the IP text parsing and the network
 * bitmask check.
 */
package com.android.sdm.plugins.connmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.android.omadm.plugin.DmtData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnmoUtilsTest {
    /**
     * Filled with the profile number and setting name; for example, 3 and Name give
     * ./ManagedObjects/ConnMO/LTE/APN/3/Setting/Name.
     */
    private static final String SETTING = "./ManagedObjects/ConnMO/LTE/APN/%d/Setting/%s";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private TelephonyManager mTm;

    @Before
    public void setUp() {
        mTm = Phone.setUp(Phone.VERIZON);
        Phone.addApns();
    }

    /**
     * Writes go straight through updateValue for Phone.SUB_ID, with no queued work and no commit.
     */
    private int write(int profile, String node, String value) {
        return ConnmoUtils.updateValue(mContext, String.format(SETTING, profile, node),
                new DmtData(value), Phone.SUB_ID);
    }

    @Test
    public void aProfileOutsideOneToFiveAborts() {
        assertEquals(1, write(6, "Name", "x"));
        assertEquals(1, write(0, "Name", "x"));
    }

    @Test
    public void noMatchingRowIsNotFound() {
        // With the cbs row deleted, profile 4 has no row to update.
        mContext.getContentResolver().delete(Telephony.Carriers.CONTENT_URI, "type = 'cbs'", null);
        assertEquals(404, write(4, "Name", "cbs.new"));

        // A row for tech 3 alone covers neither 13 (eHRPD) nor 14 (LTE).
        ContentValues values = new ContentValues();
        // Bit 2 covers tech 3, because bitmaskHasTech checks bit tech minus 1; e.g. tech 13 needs
        // 1 << 12.
        values.put("network_type_bitmask", 1 << 2);
        mContext.getContentResolver().update(Telephony.Carriers.CONTENT_URI, values,
                "type = 'dun'", null);
        assertEquals(404, write(5, "Name", "dun.new"));
        // The rejected write must leave the row's name unchanged.
        assertEquals("tethering", Phone.apn(Phone.VERIZON, "dun").getAsString("apn"));

        // Carrier 2022's operator clause leaves none of the queried rows to update.
        shadowOf(mTm).setSimCarrierId(2022);
        assertEquals(404, write(3, "Name", "internet.new"));
    }

    /**
     * The ims row already holds IP, and IPv4 parses to IP, so the write still returns 0 but the
     * row is not marked edited.
     */
    @Test
    public void theStoredValueAgainChangesNothing() {
        assertEquals(0, write(1, "IP", "IPv4"));
        assertEquals(0, (int) Phone.apn(Phone.VERIZON, "ims").getAsInteger("edited"));
    }

    @Test
    public void theCarrierIdPicksTheOperatorRows() {
        // With this carrier id, the write goes to the other operator's default row instead of the
        // SIM operator's.
        shadowOf(mTm).setSimCarrierId(1802);
        assertEquals(0, write(3, "Name", "cellcom.internet"));
        assertEquals("cellcom.internet",
                Phone.apn(Phone.OTHER_OPERATOR, "default").getAsString("apn"));
        assertEquals("internet", Phone.apn(Phone.VERIZON, "default").getAsString("apn"));
    }

    @Test
    public void parseIpNormalizesTheProtocol() {
        // Matching ignores case and surrounding spaces, and v4 and v6 named in either order give
        // IPV4V6; unknown text or null gives an empty string.
        assertEquals("IP", ConnmoUtils.parseIP("IPv4"));
        assertEquals("IP", ConnmoUtils.parseIP("ip"));
        assertEquals("IPV6", ConnmoUtils.parseIP(" IPv6 "));
        assertEquals("IPV4V6", ConnmoUtils.parseIP("IPv6 and IPv4"));
        assertEquals("IPV4V6", ConnmoUtils.parseIP("IPV4V6"));
        assertEquals("", ConnmoUtils.parseIP("IPv5"));
        assertEquals("", ConnmoUtils.parseIP(null));
    }

    @Test
    public void bitmaskHasTech() {
        // A mask of 0 covers every tech; otherwise tech n needs bit n minus 1, so 1 << 12 covers
        // 13 but not 14, and not tech 0.
        assertTrue(ConnmoUtils.bitmaskHasTech(0, 13));
        assertTrue(ConnmoUtils.bitmaskHasTech(1 << 12, 13));
        assertFalse(ConnmoUtils.bitmaskHasTech(1 << 12, 14));
        assertTrue(ConnmoUtils.bitmaskHasTech(1 << 13, 14));
        assertFalse(ConnmoUtils.bitmaskHasTech(1 << 12, 0));
    }
}
