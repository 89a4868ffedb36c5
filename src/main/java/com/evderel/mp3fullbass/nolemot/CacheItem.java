package com.evderel.mp3fullbass.nolemot;

/**
 * One entry of an AudioCacheMap: the state of one URI in the cache.
 */
public class CacheItem
{
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public Status status = Status.READY;

    /**
     * True while the file named by fileKey holds the downloaded content.
     */
    public boolean downloaded;

    /**
     * Name of the item's file inside the cache directory; "" while it has none.
     */
    public String fileKey = "";

    public int size;

    /**
     * The position given with setItemStateAt; -1 when none was given.
     */
    public int index = -1;

    /**
     * A new placeholder item: READY, not downloaded, no file.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
