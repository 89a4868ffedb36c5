/*
 * Handles load, expand, save and cancel requests for a playlist, running each queued request on
 * the IntentService worker thread. The playlist being worked on is held in a static field, so it
 * is shared across service instances: a load or an expand replaces it, and expand and save read
 * it. Each status change is kept in a volatile field and also written to shared preferences, so
 * the static isLoading, isExpanding and isSaving checks can read it from any context. Outcomes go
 * out as local broadcasts carrying the file name, playlist id or status name. A cancel request is
 * acted on in onStartCommand on the main thread, while the worker may still be running an earlier
 * request.
 */
package com.evderel.mp3fullbass.nolemot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService
{

   /**
    * Set only by cancel on the main thread and read on the worker thread, hence volatile.
    */
   private volatile boolean cancelled;

   /**
    * Replaced on each load and each save; cancel and onDestroy read it from the main thread to
    * stop the running operation.
    */
   private volatile Playlist.PlaylistLoader loader;

   /**
    * Replaced on each expand; cancel and onDestroy cancel it from the main thread.
    */
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Static, so it outlives a single service instance; receivers of the loaded and expanded
    * broadcasts can read it through getCurrentPlaylist.
    */
   private static Playlist currentPlaylist;


   private LocalBroadcastManager localBroadcastManager;

   public AudioplayerPlaylistManager()
   {
      super("Audioplayer_1605631607_e8aed70a1c_PlaylistManager");

      // Only the in-memory field is set here; shared preferences keep the last status written by
      // setStatus.
      status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Read by broadcastError and by the not-loaded broadcast to report which stage ended the
    * request.
    */
   private volatile PlaylistStatus status;


   /**
    * getPrefix returns a constant, so calling it from static initializers is independent of field
    * order.
    */
   private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

   public static final String BROADCAST_ACTION_ERROR = getPrefix() + "broadcast.ERROR";

   public static final String BROADCAST_ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

   private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

   private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
   public static final String BROADCAST_ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";


   private static final String EXTRA_PLAYLIST_ID = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.PLAYLIST_ID";

   public static final String EXTRA_FILENAME = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.FILENAME";

   private static final String EXTRA_MAX_AGE = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS";

   private static final String PREF_STATUS = "STATUS";

   public static final String EXTRA_STATUS = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.STATUS";


   public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

   private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
   private static final String PREFS_NAME = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605631607_e8aed70a1c.PlaylistManager";
   /**
    * One day in milliseconds, used only when a load intent has no max age extra; createLoadIntent
    * always supplies 0.
    */
   private static final long DEFAULT_MAX_AGE = 86400000;


   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";



   private static final String EXTRA_TITLES_RES_ID = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_FILES_RES_ID = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.FILES_RES_ID";



   private static final String EXTRA_SAVE_AFTER_EXPAND = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Writes both places so the worker thread's field and the static readers of shared preferences
    * agree.
    */
   private void setStatus(PlaylistStatus playlistStatus)
   {
      this.status = playlistStatus;
      saveStatus(PREF_STATUS, playlistStatus);
   }


   /**
    * The enum name is stored and readStatus rebuilds it with valueOf, so renaming a PlaylistStatus
    * constant makes an already stored value throw IllegalArgumentException. commit writes
    * synchronously, so the status is stored before the next step runs.
    */
   private void saveStatus(final String key, PlaylistStatus playlistStatus) {
      SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      SharedPreferences.Editor edit;
      if (!(sharedPreferences == null || (edit = sharedPreferences.edit()) == null)) {
         edit.putString(key, playlistStatus.name());
         edit.commit();
      }
   }

   /**
    * Only builds the intent; the caller must pass it to startService for the load to run.
    */
   static Intent createLoadIntent(Context context, String fileName)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      // A max age of zero accepts a saved playlist of any age
      intent.putExtra(EXTRA_MAX_AGE, 0L);
      return intent;
   }


   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * LocalBroadcastManager delivers only to receivers registered with it in this process.
    */
   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, fileName);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Null file names and playlist ids are left out of the intent, not sent as null extras.
    */
   private void broadcastError(String fileName, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if (fileName != null) {
         intent.putExtra(EXTRA_FILENAME, fileName);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Returns null when the read is cancelled or fails, the file is too old or missing, or
    * reading throws; the status then records which case applied.
    */
   private Playlist loadPlaylist(String fileName, long maxAge)
   {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null)
      {
         try
         {
            // The time is taken before the load, so time spent reading does not count toward the
            // playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // If the load was cancelled without failing, the status stays LOADING and null is
            // returned; onHandleIntent detects the cancel through loader.isCancelled.
            if (!this.loader.isCancelled() && !this.loader.isFailed()) {
               long age = currentTimeMillis - this.loader.timestamp;
               // A positive max age rejects playlists that are older or dated in the future
               if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                  playlist = this.loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // The audio service is notified before onHandleIntent assigns currentPlaylist.
                  AudioService.onPlaylistLoaded(playlist);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            } else if (this.loader.isFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   public static String getPrefix()
   {
      return "com.evderel.mp3fullbass.nolemot.Audioplayer_1605631607_e8aed70a1c.PlaylistManager.";
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Created before any intent is handled; every broadcast method relies on it.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A running loader is told to cancel unless the status is SAVING.
      if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !this.loader.isRunning()))
      {
         this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      }
      // Cancels the expander both when it is running and when it is pending.
      if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
      {
         this.expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      Playlist expanded;
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day; createLoadIntent sends 0, which accepts any
            // age.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
            if (!(fileName == null || "".equals(fileName)))
            {
               Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
               // Cancellation wins over a successful load. The expander check also covers an
               // expander left cancelled by an earlier request in this same instance.
               if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               }
               else if (loadedPlaylist != null)
               {
                  if (loadedPlaylist != null)
                  {
                     Intent loadedBroadcast = new Intent();
                     loadedBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                     loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // Assigned before the broadcast is sent, so receivers calling
                     // getCurrentPlaylist see the new playlist.
                     currentPlaylist = loadedPlaylist;
                     loadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
                     loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                     this.localBroadcastManager.sendBroadcast(loadedBroadcast);
                  }
               }
               else
               {
                  // Status is NOT_FOUND, STALE or ERROR_LOADING.
                  Intent notLoadedBroadcast = new Intent();
                  notLoadedBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                  notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  notLoadedBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                  notLoadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
                  this.localBroadcastManager.sendBroadcast(notLoadedBroadcast);
               }
            }
            else
            {
               // A null or empty file name never reaches loadPlaylist.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so a setCurrentPlaylist call during the expansion does not change
            // which playlist is expanded.
            Playlist current = currentPlaylist;
            if (current != null) {
               String playlistId = current.id;
               // The four array resource ids default to 0 when absent; getStringArray throws
               // Resources.NotFoundException for an id that names no array, so callers must supply
               // all four.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String fileName = intent.getStringExtra(EXTRA_FILENAME);
               // A null file name passes the empty check; savePlaylist then rejects it and reports
               // ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
               // A cancel that arrived before this point stops the expansion before any resources
               // are read.
               if (this.cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, current.id);
                  return;
               } else if (current != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     // The new playlist keeps the current id, title and metadata; the four arrays
                     // are passed together to addTracks and are used to add the tracks.
                     this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                     if (this.expander != null) {
                        String[] fileNames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.description = current.description;
                        this.expander.version = current.version;
                        this.expander.author = current.author;
                        this.expander.created = current.created;
                        expanded = this.expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }
               // A null expander means expanded is null here, which leads to ERROR_EXPANDING
               // rather than a cancel.
               if (this.expander == null || !this.expander.isCancelled())
               {
                  if (expanded != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);
                     // Receives the expanded playlist; currentPlaylist switches to it just below.
                     AudioService.onPlaylistExpanded(expanded);
                     if (expanded != null)
                     {
                        Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Swapped before the broadcast so receivers read the expanded playlist
                        // through getCurrentPlaylist.
                        currentPlaylist = expanded;
                        expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.localBroadcastManager.sendBroadcast(expandedBroadcast);
                     }
                     if (saveAfterExpanding)
                     {
                        // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                        // EXPANDED is not the final stored status.
                        savePlaylist(expanded, fileName);
                     }
                  }
                  else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               // Expanding needs a playlist loaded first, or one set through setCurrentPlaylist.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with none, or with no file name, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // IntentService runs onStartCommand on the main thread, so the cancel takes effect while the
      // worker is busy; the cancel intent is still queued and onHandleIntent ignores it.
      if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction())))
      {
         cancel();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Also true while expanding, since both statuses mean a playlist is being built.
    */
   static boolean isLoading(ContextWrapper contextWrapper)
   {
      PlaylistStatus readStatus = readStatus(contextWrapper);
      return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * The loader field is replaced with one wrapping this playlist, so cancel and onDestroy act on
    * the save in progress.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if (!(playlist == null || fileName == null || "".equals(fileName))) {
         setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader == null) {
            return;
         }
         try {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      // Reached when the playlist or file name is missing, or when the save throws.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
   }

   /**
    * The volatile flag lets onHandleIntent notice the cancel between steps. Loader and expander
    * are cancelled directly for a request already in progress, and stopSelf ends the service,
    * which runs onDestroy's own cancellation checks.
    */
   private void cancel() {
      this.cancelled = true;
      if (this.loader != null) {
         this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      }
      if (this.expander != null) {
         this.expander.cancel();
      }
      stopSelf();
   }

   private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      // Returns UNKNOWN when nothing has been stored yet, so a fresh install reads as neither
      // loading, expanding nor saving.
      return (sharedPreferences == null || !sharedPreferences.contains(PREF_STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
   }

   static boolean isSaving(ContextWrapper contextWrapper)
   {
      PlaylistStatus readStatus = readStatus(contextWrapper);
      // Returns true for SAVING and for EXPANDING.
      return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
   }


}
