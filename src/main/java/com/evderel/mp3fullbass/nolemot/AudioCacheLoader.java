package com.evderel.mp3fullbass.nolemot;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map and registers it with
 * AudioCacheService.putCacheMap under that name. Answers LOADED, FILE_NOT_FOUND or ERROR, each with
 * the extras it got, MERGE_AND_DELETE included.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST_PREFIX = "com.evderel.mp3fullbass.nolemot.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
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
        try
        {
            InputStream in = openFileInput(filename);
            try
            {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(in, AudioCacheService.getDefaultCapacity()));
            }
            finally
            {
                in.close();
            }
            broadcast(intent, "LOADED");
        }
        catch(FileNotFoundException e)
        {
            broadcast(intent, "FILE_NOT_FOUND");
        }
        catch(IOException e)
        {
            broadcast(intent, "ERROR");
        }
    }
}
