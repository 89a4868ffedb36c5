package com.evderel.mp3fullbass.nolemot;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current one. The map registered under that name is updated if there is one,
 * else the file's map (or a new one when the file is missing); the map is then written back to the
 * file. Answers SAVED or ERROR, each with the extras it got.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
    private static final String ACTION_SET_DOWNLOADED = "com.evderel.mp3fullbass.nolemot.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Neither the download notification's id nor the saver's.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater", "com.evderel.mp3fullbass.nolemot.AudioCacheUpdater.broadcast.");
    }

    /**
     * Started with startForegroundService, so every start goes into the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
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
                    audioCacheMap = AudioCacheMap.read(this, filename);
                }
                catch(FileNotFoundException e)
                {
                    audioCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            audioCacheMap.setFileKey(key, audioCacheMap.getFileKey(path));
            audioCacheMap.setDownloaded(key, true);
            audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

            audioCacheMap.write(this, filename);
            broadcast(intent, "SAVED");
        }
        catch(IOException e)
        {
            broadcast(intent, "ERROR");
        }
    }
}
