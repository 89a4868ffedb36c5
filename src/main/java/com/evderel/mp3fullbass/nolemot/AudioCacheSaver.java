package com.evderel.mp3fullbass.nolemot;

import android.app.Notification;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to the app's private
 * file of that name. Answers SAVED or ERROR, each with the extras it got.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String BROADCAST_PREFIX = "com.evderel.mp3fullbass.nolemot.AudioCacheSaver.broadcast.";

    /**
     * Not the download notification's id, so this service's notification leaves that one alone.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so every start goes into the foreground on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.audio_manager_notification_channel))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
        startForeground(NOTIFICATION_ID, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcast(Intent intent, String name)
    {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String filename = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME");
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
        if(audioCacheMap == null)
        {
            broadcast(intent, "ERROR");
            return;
        }
        try
        {
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try
            {
                audioCacheMap.write(out);
            }
            finally
            {
                out.close();
            }
            broadcast(intent, "SAVED");
        }
        catch(IOException e)
        {
            broadcast(intent, "ERROR");
        }
    }
}
