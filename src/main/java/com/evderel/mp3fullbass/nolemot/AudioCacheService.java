/*
 * Keeps an in-memory map of audio items keyed by source URI, downloads the files through
 * FileDownloader, and persists the map to named cache files through separate loader, saver and
 * updater services. Requests arrive as start commands or as direct calls on a bound instance, and
 * results come back as local broadcasts. The nested receivers turn those broadcasts into item
 * status changes, rebroadcasts under AudioCache actions, and bookkeeping for the shared foreground
 * notification. The receivers share currentFilename, cacheMap, pendingDownloads, foregroundCount
 * and the modifiedTime/savedTime pair with the service's methods. Maps are also published in a
 * static registry by cache filename, and a map is registered before the saver is started for it.
 */
package com.evderel.mp3fullbass.nolemot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Assigned in onCreate and used by every broadcast method and receiver registration, so no
     * broadcast can be sent before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    // Number of downloads currently holding the foreground notification.
    private int foregroundCount;

    /**
     * URIs whose download was started here or reported DOWNLOADING and has not yet produced a
     * result. The set is created lazily and set back to null whenever it empties, so null means
     * nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Cache file the current map belongs to. Empty means no file has been chosen yet, and
     * setCurrentFilename then adopts the current map instead of saving it first.
     */
    private String currentFilename = "";

    /**
     * File whose save is in flight. startSaving uses it to skip a duplicate start, and the saver
     * receiver ignores results for any other name. It is reset to empty in onCreate, in onDestroy
     * and on every matching saver result.
     */
    private String savingFilename;

    /**
     * File whose plain load is in flight. loadFile uses it to skip duplicates, and the loader
     * receiver matches CANCELLED, FILE_NOT_FOUND and ERROR results against it.
     */
    private String loadingFilename;

    /**
     * File to load once the running save reports back. Each saver result (SAVED, CANCELLED, ERROR)
     * loads it and clears it, and loadFile clears it when that file is loaded directly.
     */
    private String queuedFilename = "";

    /**
     * Wall-clock milliseconds of the last item status change, or of the last load or merge that
     * changed the current map. isModified compares it with savedTime.
     */
    private long modifiedTime;

    /**
     * Start time of the last save that answered SAVED, taken from the TIMESTAMP the saver echoes.
     * It stays 0 until the first such answer, so any stamped change counts as modified before
     * then.
     */
    private long savedTime;

    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy. The null checks keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Optional outside listener. itemStatusListener forwards each item status change to it after
     * the STATUS_CHANGE broadcast, when it is non-null.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Registry of maps by cache filename, shared by every instance of the service and by any class
     * calling putCacheMap or getCacheMap. It is created on the first put with a non-empty name.
     * ConcurrentHashMap rejects null keys and values, which is why putCacheMap removes the entry
     * instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Reports the outcome of a map entry removal: a DELETED broadcast on success, or an ERROR
     * broadcast with a localized message naming the path on failure. It is declared above
     * cacheMap, so it is already set when cacheMap's initializer passes it in.
     */
    private AudioCacheMap.EntryRemovedListener deleteListener =
        new AudioCacheMap.EntryRemovedListener() {
            @Override
            public final void onEntryRemoved(String fromUri, String toPath, boolean success) {
                if (success) {
                    broadcastDeleted(fromUri, toPath);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            }
        };

    /**
     * Map used before any file is selected. onCreate replaces it when it is null or the EMPTY
     * sentinel and attaches itemStatusListener to it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Attached to every map this service makes current. Stamping modifiedTime first makes
     * isModified true, so the next saveIfModified writes the change. The listener then broadcasts
     * STATUS_CHANGE and forwards to the outside listener.
     */
    private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String fileUri, CacheItem.Status status)
        {
            modifiedTime = System.currentTimeMillis();
            broadcastStatusChange(fileUri, status);
            if(statusListener != null)
                statusListener.onStatusChanged(fileUri, status);
        }
    };

    /**
     * Capacity passed to every AudioCacheMap created in this class.
     */
    static int getDefaultCapacity()
    {
        return 1024;
    }

    /**
     * Counts one more holder of the notification. startForeground reuses the same notification id,
     * so repeated calls replace the single notification rather than adding more. The result
     * handlers decrement the count and call stopForeground once it reaches zero.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry for that name, and any
     * other map replaces it.
     */
    public static void putCacheMap(String filename, AudioCacheMap audioCacheMap)
    {
        if(filename != null && filename.length() > 0)
        {
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if(cacheMaps != null)
            {
                if(audioCacheMap != null)
                    cacheMaps.put(filename, audioCacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when no map is registered
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Stores a true "notfound_" flag for the filename in this service's private preferences.
     * requestLoad reads the flag and never asks for that file again. apply() writes in the
     * background, but the in-memory preferences see the change at once.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(sharedPreferences != null)
            {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                if(sharedPreferencesEditor != null)
                {
                    sharedPreferencesEditor.putBoolean("notfound_" + filename, true);
                    sharedPreferencesEditor.apply();
                }
            }
        }
    }

    /**
     * Adding a URI that is already present leaves the set unchanged, so the DOWNLOADING handler
     * can add again without harm.
     */
    private void addPendingDownload(String fromUri)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Built once and shared by every download. Callers set the content text and progress before
     * each build, so values from an earlier download remain unless overwritten. The channel id
     * matches the channel created in onCreate, and setOngoing keeps the notification from being
     * swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Needs a non-empty name and a map, and does nothing if that same file is already being saved.
     * If a different file is saving, savingFilename is overwritten, so the earlier save's result
     * no longer matches and the saver receiver ignores it.
     */
    private void startSaving(String filename, AudioCacheMap audioCacheMap)
    {
        if(filename != null && filename.length() > 0 && audioCacheMap != null)
        {
            if(filename.equals(savingFilename))
                return;
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map is put in the registry under the filename before the saver is started, so it
            // is already registered under that name when the saver runs.
            putCacheMap(filename, audioCacheMap);
            saveIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME", filename);
            // The saver echoes this in SAVED, so savedTime is when the save started and a change
            // made after that still counts as modified.
            saveIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.TIMESTAMP", System.currentTimeMillis());
            // Set before the saver starts so its result broadcast can be matched to this request.
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Makes the map registered under filename the current one. If none is registered, the current
     * map (with doMerge) or an empty one takes its place in the registry and the file is loaded.
     * When LOADED arrives for the current filename, this runs again with doMerge true, so the map
     * current at that moment is merged into whatever map is then registered.
     */
    private void selectCacheMap(String filename, boolean doMerge)
    {
        AudioCacheMap selectedCacheMap = getCacheMap(filename);
        if(selectedCacheMap == null)
        {
            // With doMerge and an existing current map, that map is registered under the new name
            // as it is, keeping its items; otherwise a fresh empty map is used.
            if(!doMerge || cacheMap == null)
                cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = itemStatusListener;
            putCacheMap(filename, cacheMap);
            // The load's LOADED result for the current file calls this method again with doMerge
            // true. If the registry still holds this same object, the merge step is skipped.
            loadFile(filename);
        }
        else
        {
            // A registered map may have been built elsewhere without listeners, so both are
            // attached before it becomes current.
            selectedCacheMap.entryRemovedListener = deleteListener;
            selectedCacheMap.statusListener = itemStatusListener;
            if(doMerge && cacheMap != null && selectedCacheMap != cacheMap)
                selectedCacheMap.merge(cacheMap);
            cacheMap = selectedCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Saves under currentFilename only when isModified is true. It runs when the last foreground
     * download ends and in onDestroy.
     */
    private void saveIfModified()
    {
        if(isModified())
        {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Saves the current map under the given name whether or not it has changed.
     */
    private void saveToCache(String filename)
    {
        startSaving(filename, cacheMap);
    }

    /**
     * True when a status change, or a load that stamped modifiedTime, happened after the start of
     * the last save that answered SAVED. Both values are wall-clock milliseconds.
     */
    private boolean isModified()
    {
        return modifiedTime > savedTime;
    }

    /**
     * Skips a null or empty name and a file that is already loading. This is a plain load without
     * MERGE_AND_DELETE, so its LOADED result is applied only if the file is still the current one.
     */
    final void loadFile(String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            if(filename.equals(loadingFilename))
                return;
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);

            // Clearing a matching queued name keeps the saver receiver from loading the same file
            // a second time.
            if(filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Like every broadcast here, this goes through LocalBroadcastManager with CATEGORY_DEFAULT, so
     * only receivers registered in this process with a matching filter get it.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by startDownload instead of DOWNLOADED when the item is cached and its file exists, so
     * no download is started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by deleteListener and by the deleteCachedFile callback after a successful delete.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries only the filename; listeners read the items through the service.
     */
    final void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the enum constant's name() string rather than the enum itself, so renaming a constant
     * changes the value listeners receive.
     */
    final void broadcastStatusChange(String fileUri, CacheItem.Status status)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.STATUS", status.name());
        broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.FILE", fileUri);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both saver and loader cancellations; the two are told apart only by the filename
     * extra.
     */
    final void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String fileUri, String errorMessage)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.FILE", fileUri);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends an empty FILE and no ERROR_MESSAGE extra, so receivers reading the message get null.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.FILE", "");

        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this instance, through which clients call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        // The broadcast manager is fetched first because every receiver registration below uses
        // it.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel must exist before
        // startForeground posts a notification on "audio_cache". It is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel
            (
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // onDestroy nulls cacheMap, and a recreated instance starts from the field initializer, so
        // this covers both a null map and the EMPTY sentinel.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        cacheMap.statusListener = itemStatusListener;

        if(downloaderReceiver == null)
        {
            IntentFilter downloaderReceiverIntentFilter = new IntentFilter("com.evderel.mp3fullbass.nolemot.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverIntentFilter.addAction("com.evderel.mp3fullbass.nolemot.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverIntentFilter.addAction("com.evderel.mp3fullbass.nolemot.FileDownloader.broadcast.PROGRESS");
            downloaderReceiverIntentFilter.addAction("com.evderel.mp3fullbass.nolemot.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverIntentFilter.addAction("com.evderel.mp3fullbass.nolemot.FileDownloader.broadcast.ERROR");
            downloaderReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderReceiverIntentFilter);
        }

        if(saverReceiver == null)
        {
            IntentFilter saverReceiverIntentFilter = new IntentFilter("com.evderel.mp3fullbass.nolemot.AudioCacheSaver.broadcast.SAVED");
            saverReceiverIntentFilter.addAction("com.evderel.mp3fullbass.nolemot.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverIntentFilter.addAction("com.evderel.mp3fullbass.nolemot.AudioCacheSaver.broadcast.ERROR");
            saverReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverReceiverIntentFilter);
                // Nothing can be saving on a fresh registration, so any stale name is dropped.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter loaderReceiverIntentFilter = new IntentFilter("com.evderel.mp3fullbass.nolemot.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverIntentFilter.addAction("com.evderel.mp3fullbass.nolemot.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverIntentFilter.addAction("com.evderel.mp3fullbass.nolemot.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverIntentFilter.addAction("com.evderel.mp3fullbass.nolemot.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderReceiverIntentFilter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter updaterReceiverIntentFilter = new IntentFilter("com.evderel.mp3fullbass.nolemot.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverIntentFilter.addAction("com.evderel.mp3fullbass.nolemot.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverIntentFilter.addAction("com.evderel.mp3fullbass.nolemot.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterReceiverIntentFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first so no result broadcast arrives while the service is
        // being torn down.
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the saving name here lets the saveIfModified call below start even if a
            // save of the same file was in flight. That save's result is never received, because
            // the saver receiver is already unregistered.
            savingFilename = "";
        }
        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();

        // The map may live on in the static registry, so its listeners are detached to stop it
        // from calling back into this destroyed instance.
        if(cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.entryRemovedListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // START and SET_ITEM do nothing beyond starting the service. The other actions take their
        // file or URI from extras.
        if(action.equals("com.evderel.mp3fullbass.nolemot.AudioCache.action.START"))
            ;
        else if(action.equals("com.evderel.mp3fullbass.nolemot.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME");
            // An empty FILENAME falls back to the current file. Without ONLY_IF_CHANGED the map is
            // always saved. With it set, for example with modifiedTime 1000 and savedTime 1500,
            // isModified is false and nothing is saved.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            if(!intent.getBooleanExtra("com.evderel.mp3fullbass.nolemot.extra.ONLY_IF_CHANGED", false) || isModified())
                saveToCache(filename);
        }
        else if(action.equals("com.evderel.mp3fullbass.nolemot.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        }
        else if(action.equals("com.evderel.mp3fullbass.nolemot.AudioCache.action.SET_ITEM"))
            ;
        else if(action.equals("com.evderel.mp3fullbass.nolemot.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evderel.mp3fullbass.nolemot.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evderel.mp3fullbass.nolemot.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evderel.mp3fullbass.nolemot.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.evderel.mp3fullbass.nolemot.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it with no
        // pending start commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Returns true when the URI is already pending, when the item is cached and its file exists,
     * or when a download was started. It returns false when there is no map, the URI is null or
     * empty, or there is no connection. A cached item whose file is missing falls through and is
     * downloaded again, and overwrite skips the cache check entirely.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if(isPending(fromUri))
            return true;

        if(cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            if(!overwrite && cacheMap.isCached(fromUri))
            {
                final String filePath = cacheMap.getFilePath(fromUri);
                File file = new File(filePath);
                if(file.exists())
                {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            if(ConnectivityChecker.isConnected())
            {
                // Only a download that starts holds the foreground notification; its result
                // releases it. The builder is shared between downloads, so the content text is
                // reset to keep the previous file's name from showing.
                Notification foregroundNotification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                showForegroundNotification(foregroundNotification);

                // Setting QUEUED goes through the map's status listener, so a STATUS_CHANGE is
                // broadcast before the downloader is started.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File directory = new File(cacheMap.getCacheDirectory());
                // The mkdirs result is not checked; it also returns false when the directory
                // already exists.
                directory.mkdirs();
                // A new key is created and stored on the item before getFilePath is read below, so
                // TO_PATH is read with the new key already in place.
                String contentKey = cacheMap.createFileKey(fromUri);
                cacheMap.setFileKey(fromUri, contentKey);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.AUTOPLAY", autoplay);
                // Records which cache file the download belongs to. FileDownloaderReceiver
                // compares it with currentFilename, so a download that finishes after a file
                // switch is handed to the updater.
                downloadIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    downloadIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always gets OVERWRITE false; the overwrite argument here only
                // decides whether the cache check above is skipped.
                downloadIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.evderel.mp3fullbass.nolemot.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                this.startService(downloadIntent);

                // Recorded as pending only after the downloader is started; the notification count
                // was raised above.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only while the item is QUEUED or DOWNLOADING. Cleanup happens when the downloader
     * answers with a CANCELLED broadcast, which releases the notification.
     */
    public final void cancelDownload(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.evderel.mp3fullbass.nolemot.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.AUDIO_CACHE_FILENAME", currentFilename);
                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Callers must pass a non-null filename, since length() is called on it directly. Example:
     * with the current file "b", requestLoad("a") reads notfound_a; if it is false, "a" is loaded
     * with MERGE_AND_DELETE. The LOADED handler then merges the current map into it, deletes a's
     * file and sets notfound_a, so a later requestLoad("a") does nothing.
     */
    public final void requestLoad(String filename)
    {
        if(filename.length() > 0)
        {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            // loadingFilename is not set here, so this load bypasses the dedup in loadFile. Its
            // results are recognized by the MERGE_AND_DELETE extra instead.
            if(!notFound && !filename.equals(currentFilename))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME", filename);
                loadIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Callers must pass a non-null name, and an empty name is ignored. Example: the current file
     * is "a" and "b" is not registered. The current map is saved under "a", a fresh empty map is
     * registered under "b" and becomes current, and "b" is loaded. When no file was current yet,
     * the current map is adopted under the new name with doMerge true, so items gathered earlier
     * are kept.
     */
    public final void setCurrentFilename(String filename)
    {
        if(filename.length() > 0)
        {
            if(cacheMap != null)
            {
                if(filename.equals(currentFilename))
                    return;
                if(currentFilename == null || currentFilename.length() <= 0)
                {
                    selectCacheMap(filename, true);
                    return;
                }
                putCacheMap(currentFilename, cacheMap);
                saveToCache(currentFilename);
            }
            // Reached directly when cacheMap is null, with no save of the old file.
            selectCacheMap(filename, false);
        }
    }

    public final boolean download(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns false with no map, an empty name, no connection, or an item that is not cached.
     * Otherwise it returns true, even when the path is empty and nothing is done. The file is
     * deleted by FileDeleteTask, whose callback updates the item and broadcasts the result
     * afterwards.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            if(ConnectivityChecker.isConnected()) {
                if (cacheMap.isCached(fileName)) {
                    final String filePath = cacheMap.getFilePath(fileName);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteResult(boolean success) {
                                    if (success) {
                                        cacheMap.setDownloaded(fileName, false);
                                        cacheMap.setStatus(fileName, CacheItem.Status.READY);
                                        broadcastDeleted(fileName, filePath);
                                    } else {
                                        broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            };
                            // The callback runs after the delete finishes, so the item is marked
                            // not downloaded and READY only after the delete succeeds.
                            new FileDeleteTask(callback).execute(filePath);
                        } else {
                            // When the file is already gone, the item is reset at once without a
                            // DELETED broadcast.
                            cacheMap.setDownloaded(fileName, false);
                            cacheMap.setStatus(fileName, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These setters and getters delegate to the current map. After onDestroy nulls it, setters do
     * nothing and getters return neutral values.
     */
    public final void setItemState(String fileUri, CacheItem.Status status)
    {
        if(cacheMap != null)
            cacheMap.setStatus(fileUri, status);
    }

    public final void setItemStateAt(String fileUri, int index, CacheItem.Status status)
    {
        if(cacheMap != null)
            cacheMap.setStatus(fileUri, index, status);
    }

    public final void setItemSize(String fileUri, int size)
    {
        if(cacheMap != null)
            cacheMap.setSize(fileUri, size);
    }

    public final void setItemFlag(String fileUri, boolean flag)
    {
        if(cacheMap != null)
            cacheMap.setDownloaded(fileUri, flag);
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String fileUri)
    {
        if(cacheMap != null)
            return cacheMap.getItem(fileUri);
        return CacheItem.empty();
    }

    public final boolean hasItem(String fileUri)
    {
        if(cacheMap != null)
            return cacheMap.hasItem(fileUri);
        return false;
    }

    public final boolean isCached(String fileUri)
    {
        if(cacheMap != null)
            return cacheMap.isCached(fileUri);
        return false;
    }

    /**
     * Returns an empty string rather than null when there is no map.
     */
    public final String getFilePath(String fileUri)
    {
        if(cacheMap != null)
            return cacheMap.getFilePath(fileUri);
        return "";
    }

    public final String getFileKey(String filePath)
    {
        if(cacheMap != null)
            return cacheMap.getFileKey(filePath);
        return "";
    }

    public final String getCachePath()
    {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    /**
     * Each result is applied to cacheMap only when its AUDIO_CACHE_FILENAME is the current file or
     * the current map already holds the URI. A download started for another file therefore updates
     * this map only if that URI is also in it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFilename = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if("com.evderel.mp3fullbass.nolemot.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.hasItem(fromUri)))
                {
                    final String path = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Also tracks a download this service did not start itself; re-adding is
                    // harmless since the set ignores duplicates.
                    addPendingDownload(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if("com.evderel.mp3fullbass.nolemot.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrentFilename || cacheMap.hasItem(fromUri))
                    {
                        final String path = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if(intent.getBooleanExtra("com.evderel.mp3fullbass.nolemot.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evderel.mp3fullbass.nolemot.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null)
                            {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // ignored, so autoplay is simply skipped.
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException e) {}
                            }
                        }

                        // Read before the URI is removed from the pending set, because isPending
                        // would be false afterwards.
                        boolean notificationShown = isCurrentFilename || isPending(fromUri);
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        // Example: two downloads started, so foregroundCount is 2. The first
                        // DOWNLOADED brings it to 1 and the notification stays. The second brings
                        // it to 0, starts a save if the map changed, and removes the notification.
                        if(notificationShown)
                        {
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;

                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file, so hand it to the updater.
                    if(!isCurrentFilename)
                    {
                        // The updater gets every original extra plus the cache filename, KEY and
                        // PATH. Its results are handled by AudioCacheUpdaterReceiver. If the first
                        // block already released this URI, the updater's SAVED finds it no longer
                        // pending and only rebroadcasts DOWNLOADED.
                        final String toPath = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.TO_PATH");
                        if
                        (
                            audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()
                        )
                        {
                            Intent updaterIntent = new Intent("com.evderel.mp3fullbass.nolemot.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.evderel.mp3fullbass.nolemot.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if("com.evderel.mp3fullbass.nolemot.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.hasItem(fromUri)))
                {
                    long progress = intent.getLongExtra("com.evderel.mp3fullbass.nolemot.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.evderel.mp3fullbass.nolemot.extra.TOTAL_BYTES", 0);

                    final String path = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.TO_PATH");
                    // Takes the last path segment for display, trying '/' and then '\\'. For
                    // example, "/x/cache/ab12.mp3" shows "ab12.mp3", and a path with neither
                    // separator is shown whole.
                    String filename = "";
                    if(path != null)
                    {
                        int pos = path.lastIndexOf('/');
                        if(pos < 0)
                            pos = path.lastIndexOf('\\');
                        if(pos >= 0)
                            filename = path.substring(pos + 1);
                        else
                            filename = path;
                    }
                    // Posting with the same id that startForeground used updates the foreground
                    // notification in place. Both byte counts default to 0 when their extras are
                    // missing.
                    Notification foregroundNotification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)size, (int)progress, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, foregroundNotification);
                }
            }
            else if("com.evderel.mp3fullbass.nolemot.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.hasItem(fromUri)))
                {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // The notification is released only for downloads that hold it: those of the
                    // current file, or ones still pending here.
                    if(isCurrentFilename || isPending(fromUri))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.evderel.mp3fullbass.nolemot.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.hasItem(fromUri)))
                {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A non-empty downloader message is forwarded with the URI. Otherwise the
                    // generic ERROR without message or file is sent.
                    String errorMessage = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    else
                        broadcastError();

                    if(isCurrentFilename || isPending(fromUri))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results whose FILENAME differs from savingFilename are ignored, so a result from an
     * overwritten save does nothing. Every matching result clears savingFilename and starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.evderel.mp3fullbass.nolemot.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    // Example: a save started at 5000, a status change at 5200, then SAVED
                    // arrives. savedTime becomes 5000 and modifiedTime stays 5200, so the change
                    // still counts as modified and the next saveIfModified saves again.
                    savedTime = intent.getLongExtra("com.evderel.mp3fullbass.nolemot.extra.TIMESTAMP", 0);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if("com.evderel.mp3fullbass.nolemot.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if("com.evderel.mp3fullbass.nolemot.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED results carrying MERGE_AND_DELETE come from requestLoad. Plain ones come from
     * loadFile and are applied only when the file is still the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.evderel.mp3fullbass.nolemot.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME");
                if(filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.evderel.mp3fullbass.nolemot.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge the loaded map into the current one, then delete its file.
                        boolean reloaded = false;
                        // The current file is never merged into itself or deleted by this path.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                        {
                            AudioCacheMap selectedCacheMap = AudioCacheService.getCacheMap(filename);
                            if (selectedCacheMap != null)
                            {
                                if (selectedCacheMap != null)
                                {
                                    selectedCacheMap.entryRemovedListener = deleteListener;
                                    selectedCacheMap.statusListener = itemStatusListener;
                                    // The loaded map absorbs the current map's entries and becomes
                                    // current. It is registered under currentFilename, so the
                                    // current file keeps its name and now holds both sets of
                                    // items.
                                    if (selectedCacheMap != cacheMap && cacheMap != null)
                                        selectedCacheMap.merge(cacheMap);
                                    cacheMap = selectedCacheMap;
                                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                }

                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The delete's outcome is ignored.
                                final File cacheFile = getFileStreamPath(filename);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists())
                                {
                                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                        }
                                    };
                                    new FileDeleteTask(callback).execute(cacheFilePath);
                                }
                                // Flagged as not found and dropped from the registry, so
                                // requestLoad will not load it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);

                                reloaded = true;
                            }
                        }

                        if(reloaded)
                        {
                            // Stamped so the merged map counts as modified and the next
                            // saveIfModified writes it.
                            modifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if(filename.equals(currentFilename))
                    {
                        // Re-selecting with doMerge true merges the map current at this moment
                        // into the map registered under the filename, then makes that map current.
                        selectCacheMap(filename, true);
                        if(filename.equals(queuedFilename))
                            queuedFilename = "";
                        modifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if("com.evderel.mp3fullbass.nolemot.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.evderel.mp3fullbass.nolemot.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME");
                // With MERGE_AND_DELETE, a missing file is flagged so requestLoad stops asking for
                // it. Otherwise an error is reported only if this file is the one loading.
                if (intent.getBooleanExtra("com.evderel.mp3fullbass.nolemot.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else
                {
                    if(filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if("com.evderel.mp3fullbass.nolemot.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FILENAME");
                // Errors for merge-and-delete loads are ignored; plain loads report an error only
                // if the file is the one loading.
                if (!intent.getBooleanExtra("com.evderel.mp3fullbass.nolemot.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater, which applies downloads that belong to a cache file other
     * than the current one. Only keys still pending release the notification, so a key already
     * released by FileDownloaderReceiver is not released twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.evderel.mp3fullbass.nolemot.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.PATH");
                    // Autoplay for such downloads fires here rather than in
                    // FileDownloaderReceiver, which does not see AUTOPLAY when the item is neither
                    // in the current file nor in the current map.
                    if(intent.getBooleanExtra("com.evderel.mp3fullbass.nolemot.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evderel.mp3fullbass.nolemot.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e) {}
                        }
                    }

                    if(isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if("com.evderel.mp3fullbass.nolemot.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    // A cancelled or failed update sends no broadcast of its own; it only releases
                    // a pending key's share of the notification.
                    if(isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.evderel.mp3fullbass.nolemot.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    if(isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
