/*
 * Treats the device as locked when the keyguard is restricting input or the screen is not
 * interactive.
 */
package com.dalrelio.puzzlecats.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class ScreenLockCheck {
    public static boolean isDeviceLocked(Context context) {

        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        if (myKM.inKeyguardRestrictedInputMode()) {
            return true;
        } else {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // isInteractive exists from API 20 onward; older devices use isScreenOn instead.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if (!powerManager.isInteractive()) { // if screen is not interactive
                    return true;
                }
            } else {
                if (!powerManager.isScreenOn()) { // if screen is not on
                    return true;
                }
            }
        }

        return false;
    }
}
