/*
 * Wraps a Context to register the notification channel users see as "Nearby Store", with high
 * importance, lights, vibration and private lock-screen visibility.
 */
package com.drarilix;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

/**
 * On Android 8.0 and above the constructor creates the "Nearby Store" channel, so every instance
 * registers it again.
 * Re-creating an existing channel ID does not reset the user's settings for it.
 */
public class NotificationUtils extends ContextWrapper {
    private NotificationManager mManager;
    public static final String ANDROID_CHANNEL_ID = "com.drarilix.nearby";
    public static final String ANDROID_CHANNEL_NAME = "Nearby Store";
    public NotificationUtils(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels();
        }
    }

    /**
     * Public and callable directly, but NotificationChannel exists only from API 26, so callers
     * must check the version as the constructor does.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createChannels() {
        NotificationChannel notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setLightColor(Color.GREEN);
        // VISIBILITY_PRIVATE shows the notification on a secure lock screen with its content
        // hidden.
        notificationChannel.setLockscreenVisibility(Notification
                .VISIBILITY_PRIVATE);
        getManager().createNotificationChannel(notificationChannel);
    }

    /**
     * Fetched lazily on first use and cached for later calls on this instance.
     */
    private NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);}
        return mManager;
    }
}
