package com.evderel.mp3fullbass.nolemot;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it with
 * AudioCacheService.putCacheMap under that name. Answers LOADED, FILE_NOT_FOUND or ERROR, each with
 * the extras it got, MERGE_AND_DELETE included.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader", "com.evderel.mp3fullbass.nolemot.AudioCacheLoader.broadcast.");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String filename = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME");
        try
        {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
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
