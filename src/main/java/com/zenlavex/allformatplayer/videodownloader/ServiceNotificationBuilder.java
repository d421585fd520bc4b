/*
 * Notification builder preset with the app name as title and the play icon, bound to channelId.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * The popup's foreground notification; on O and above its channel is created first.
 */
public class ServiceNotificationBuilder extends NotificationCompat.Builder {

    public ServiceNotificationBuilder(Context context, String channelId) {
        super(context, channelId);
        // Channels exist only from API 26; creating one with an id that already exists does not
        // add a second channel, so building this repeatedly is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so the notification makes no sound.
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        setSmallIcon(R.drawable.ic_play);
        setContentTitle(context.getString(R.string.app_name));
    }
}
