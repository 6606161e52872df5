/*
 * Records which state change a radio reset is still waiting for: power off or power on.
 */
package com.android.sdm.plugins.connmo;

enum ResetRadioState
{
    RESET_RADIO_OFF,
    RESET_RADIO_ON,
}
