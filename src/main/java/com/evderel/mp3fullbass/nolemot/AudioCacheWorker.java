package com.evderel.mp3fullbass.nolemot;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the cache's worker services share: each answers with local broadcasts under its own prefix,
 * carrying the extras of the intent it answers, and a service started with
 * startForegroundService goes into the foreground on the "audio_cache" channel that
 * AudioCacheService creates.
 */
public abstract class AudioCacheWorker extends IntentService
{
    private final String broadcastPrefix;

    protected AudioCacheWorker(String name, String broadcastPrefix)
    {
        super(name);
        this.broadcastPrefix = broadcastPrefix;
    }

    protected final void broadcast(Intent intent, String name)
    {
        Intent broadcast = new Intent(broadcastPrefix + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * notificationId is the service's own, so it leaves the download notification alone.
     */
    protected final void startForeground(int notificationId)
    {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.audio_manager_notification_channel))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
        startForeground(notificationId, notification);
    }
}
