/*
 * Keeps the screen on at full brightness by holding a wake lock tagged with the given name.
 * acquireLock must run before releaseLock, which releases the stored lock.
 */
package com.renvedex.oxtags.impl.camcontrols;

import android.content.Context;
import android.os.PowerManager;

//--------------------------------------------------------------------------------------------------

public class oxPowerManager  {
    private PowerManager.WakeLock mWakeLock;

    //--------------------------------------------------------------------------------------------------

    public void acquireLock(Context ctxt, String appname) {
        PowerManager pwm = (PowerManager) ctxt.getSystemService(Context.POWER_SERVICE);
        // Each call creates a new lock and overwrites the field, so only the latest lock can be
        // released here.
        mWakeLock = pwm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, appname);
        if(mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    public void releaseLock() {
        mWakeLock.release();
    }
}

//--------------------------------------------------------------------------------------------------
