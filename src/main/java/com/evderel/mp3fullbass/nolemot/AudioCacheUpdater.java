package com.evderel.mp3fullbass.nolemot;

import android.app.Notification;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current one. The map registered under that name is updated if there is one,
 * else the file's map (or a new one when the file is missing); the map is then written back to the
 * file. Answers SAVED or ERROR, each with the extras it got.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED = "com.evderel.mp3fullbass.nolemot.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_PREFIX = "com.evderel.mp3fullbass.nolemot.AudioCacheUpdater.broadcast.";

    /**
     * Neither the download notification's id nor the saver's.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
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
        if(intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.KEY");
        String path = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.PATH");
        try
        {
            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
            if(audioCacheMap == null)
            {
                try
                {
                    InputStream in = openFileInput(filename);
                    try
                    {
                        audioCacheMap = AudioCacheMap.read(in, AudioCacheService.getDefaultCapacity());
                    }
                    finally
                    {
                        in.close();
                    }
                }
                catch(FileNotFoundException e)
                {
                    audioCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            audioCacheMap.setFileKey(key, audioCacheMap.getFileKey(path));
            audioCacheMap.setDownloaded(key, true);
            audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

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
