/*
 * Keeps a foreground notification that shows the current Wi-Fi connection. onStartCommand acts on
 * each start intent: stop_service removes the notification and stops the service. Any other
 * action, or a restart with no intent, first loads the preferences into Manager's static settings
 * and then either removes the notification or posts it again through buildNotification.
 * buildNotification reads those static settings, so readSettings has to run before it. The
 * settings choose the channel importance, whether the text is the network name or the signal and
 * link speed, and whether the user can swipe the notification away.
 */
package com.meldadex.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.IBinder;

import java.text.DecimalFormat;

import support.NetUtils;

/**
 * The background service: start_service shows (or refreshes) the notification with the current
 * connection, as the notification settings ask; stop_service removes it and stops.
 */
public class WifiService extends Service {
    public static final String CHANNEL_ID = "wifi_service";
    public static final int NOTIFICATION_ID = 1;

    /**
     * Returns a new formatter on every call, which groups thousands and shows no decimals:
     * 1234567.8 becomes 1,234,568 in an English locale.
     */
    public static DecimalFormat getDecimalFormat() {
        return new DecimalFormat("#,##0");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means nothing can bind, so the service is driven only through start
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service can be restarted with a null intent; that case is treated as a start so
        // the notification comes back.
        String action = intent != null ? intent.getAction() : "start_service";
        if ("stop_service".equals(action)) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        SharedPreferences settings = getSharedPreferences("com.meldadex.manager_preferences", MODE_PRIVATE);
        // Must run before buildNotification, which reads the Manager static fields set here.
        Manager.readSettings(settings);
        if (!settings.getBoolean("show_notification", true)) {
            stopForeground(true);
            // The service stays alive without a notification, so a later start with the setting
            // turned back on can show it again.
            return START_STICKY;
        }
        // Calling this again with the same id replaces the notification already shown, which is
        // how a repeated start refreshes the text.
        startForeground(NOTIFICATION_ID, buildNotification());
        return START_STICKY;
    }

    public Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // LOW keeps an icon in the status bar, while MIN leaves the notification only in the
            // shade.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    Manager.notificationInStatusBar ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_MIN));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Stays empty if reading the connection throws.
        String text = "";
        try {
            WifiInfo info = NetUtils.getWifiManager(this).getConnectionInfo();
            text = info.getSSID();
            // Type "1" replaces the network name with signal and link speed, for example "-55 dBm,
            // 72 Mbps"; any other value keeps the SSID.
            if ("1".equals(Manager.notificationInfoType)) {
                text = info.getRssi() + " dBm, " + info.getLinkSpeed() + " Mbps";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tapping the notification opens Manager. Newer Android versions require a mutability flag
        // on pending intents.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, Manager.class), PendingIntent.FLAG_IMMUTABLE);
        // The notification can be swiped away only when clearableNotification is set.
        return builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(!Manager.clearableNotification)
                .build();
    }
}
