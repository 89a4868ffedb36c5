package com.evderel.mp3fullbass.nolemot;

/**
 * What a client of the audio cache can hear from it.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        /**
         * Called on every status set on an item, with the item's URI and its new status.
         */
        void onStatusChanged(String fileUri, CacheItem.Status status);
    }
}
