/*
 * Reacts only to the boot broadcast and reads background_service from the stored preferences
 * rather than Manager's copy, which only Manager.readSettings fills; the start_service action
 * names the command WifiService receives.
 */
package com.meldadex.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the background service after boot when the background_service setting is on. Settings
 * enable or disable this receiver with start_on_boot.
 */
public class AutoStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && context.getSharedPreferences("com.meldadex.manager_preferences", Context.MODE_PRIVATE).getBoolean("background_service", false)) {
            context.startService(new Intent(context, WifiService.class).setAction("start_service"));
        }
    }
}
