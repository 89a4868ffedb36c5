package com.evderel.mp3fullbass.nolemot;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps a URI to its CacheItem, least recently used first. The service uses it on the main thread
 * while the saver and updater write it out on their worker threads, so every member locks the map.
 */
public class AudioCacheMap
{
    public interface EntryRemovedListener
    {
        /**
         * Called when an entry past the capacity is dropped and its file deleted; success tells
         * whether the file is gone.
         */
        void onEntryRemoved(String fromUri, String toPath, boolean success);
    }

    /**
     * A shared placeholder; it is never given listeners or entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;

    public EntryRemovedListener entryRemovedListener;

    private final int capacity;

    /**
     * The downloaded files live in the app's cache directory, which Android hands to Java as
     * java.io.tmpdir; the map is built before its service has a context.
     */
    private final String cacheDirectory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, EntryRemovedListener entryRemovedListener)
    {
        this.capacity = capacity;
        this.entryRemovedListener = entryRemovedListener;
        // Access order: every look-up makes an entry the youngest, so the eldest is the least
        // recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if(size() <= AudioCacheMap.this.capacity)
                    return false;
                // Only an entry that has a file has something to delete and tell.
                String fileKey = eldest.getValue().fileKey;
                if(fileKey.length() > 0)
                {
                    File file = new File(cacheDirectory, fileKey);
                    boolean success = file.delete() || !file.exists();
                    if(AudioCacheMap.this.entryRemovedListener != null)
                        AudioCacheMap.this.entryRemovedListener.onEntryRemoved(eldest.getKey(), file.getPath(), success);
                }
                return true;
            }
        };
    }

    private CacheItem getOrCreate(String fileUri)
    {
        CacheItem item = items.get(fileUri);
        if(item == null)
        {
            item = new CacheItem();
            items.put(fileUri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String fileUri)
    {
        return items.containsKey(fileUri);
    }

    /**
     * Null when the URI has no entry.
     */
    public synchronized CacheItem getItem(String fileUri)
    {
        return items.get(fileUri);
    }

    public synchronized CacheItem.Status getStatus(String fileUri)
    {
        CacheItem item = items.get(fileUri);
        return item != null ? item.status : null;
    }

    /**
     * Creates the entry if needed. Every call is told to the status listener, even when the
     * status stays the same.
     */
    public synchronized void setStatus(String fileUri, CacheItem.Status status)
    {
        getOrCreate(fileUri).status = status;
        if(statusListener != null)
            statusListener.onStatusChanged(fileUri, status);
    }

    public synchronized void setStatus(String fileUri, int index, CacheItem.Status status)
    {
        getOrCreate(fileUri).index = index;
        setStatus(fileUri, status);
    }

    public synchronized void setDownloaded(String fileUri, boolean downloaded)
    {
        getOrCreate(fileUri).downloaded = downloaded;
    }

    public synchronized void setSize(String fileUri, int size)
    {
        getOrCreate(fileUri).size = size;
    }

    public synchronized void setFileKey(String fileUri, String fileKey)
    {
        getOrCreate(fileUri).fileKey = fileKey;
    }

    /**
     * True when the entry is marked downloaded; whether its file still exists is the caller's
     * check.
     */
    public synchronized boolean isCached(String fileUri)
    {
        CacheItem item = items.get(fileUri);
        return item != null && item.downloaded;
    }

    /**
     * The path of the entry's file, or "" when it has no entry or no file key.
     */
    public synchronized String getFilePath(String fileUri)
    {
        CacheItem item = items.get(fileUri);
        if(item == null || item.fileKey.length() == 0)
            return "";
        return new File(cacheDirectory, item.fileKey).getPath();
    }

    /**
     * The key of a file in the cache directory is its name.
     */
    public String getFileKey(String filePath)
    {
        return new File(filePath).getName();
    }

    /**
     * The same URI always gets the same key: a name-based UUID of it, with the extension of its
     * last path segment, e.g. "a9f3...-...e2.mp3".
     */
    public String createFileKey(String fromUri)
    {
        String key = UUID.nameUUIDFromBytes(fromUri.getBytes(Charset.forName("UTF-8"))).toString();
        String name = Uri.parse(fromUri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return dot >= 0 ? key + name.substring(dot) : key;
    }

    public String getCacheDirectory()
    {
        return cacheDirectory;
    }

    /**
     * Puts every entry of other into this map; on a URI both hold, other's entry wins. Entries
     * past the capacity are dropped as by any put.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> otherItems;
        synchronized(other)
        {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized(this)
        {
            items.putAll(otherItems);
        }
    }

    /**
     * Writes the entries to the app's private file of that name, least recently used first, so
     * that read puts them back in that order.
     */
    public synchronized void write(Context context, String filename) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try
        {
            out.writeInt(items.size());
            for(Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.fileKey);
                out.writeInt(item.size);
                out.writeInt(item.index);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Reads what write wrote to the app's private file of that name into a new map of the
     * service's capacity, with no listeners. A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException
    {
        AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try
        {
            for(int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = new CacheItem();
                String fileUri = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.fileKey = in.readUTF();
                item.size = in.readInt();
                item.index = in.readInt();
                audioCacheMap.items.put(fileUri, item);
            }
        }
        finally
        {
            in.close();
        }
        return audioCacheMap;
    }
}
