package com.evderel.mp3fullbass.nolemot;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to the app's private
 * file of that name. Answers SAVED or ERROR, each with the extras it got.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
    /**
     * Not the download notification's id, so this service's notification leaves that one alone.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver", "com.evderel.mp3fullbass.nolemot.AudioCacheSaver.broadcast.");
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
            audioCacheMap.write(this, filename);
            broadcast(intent, "SAVED");
        }
        catch(IOException e)
        {
            broadcast(intent, "ERROR");
        }
    }
}
