/*
 * Timer callback that reports a radio-reset timeout to the service once its delay has passed.
 */
package com.android.sdm.plugins.connmo;

import java.util.TimerTask;

class ResetRadioTimerTask extends TimerTask {
    final UtilityService service;

    ResetRadioTimerTask(UtilityService service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.handleResetRadioTimeout();
    }
}
