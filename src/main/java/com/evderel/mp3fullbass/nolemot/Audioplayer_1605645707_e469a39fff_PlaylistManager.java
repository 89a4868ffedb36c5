/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build intents (createLoadIntent for
 * loading), and onHandleIntent dispatches them by action. Progress goes through setStatus, which
 * keeps the status in a volatile field for broadcast extras and also commits it to private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * Context. The static currentPlaylist hands work from step to step: a successful load or expand
 * replaces it, and expand and save work on whatever it holds. A CANCEL intent is caught in
 * onStartCommand on the main thread and only sets flags that the worker checks after each step.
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

public class Audioplayer_1605645707_e469a39fff_PlaylistManager
    extends IntentService
{
  /**
   * Static, so every instance of the service shares it and it outlives a destroyed service in the
   * same process; setCurrentPlaylist lets other classes replace it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy use these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only a CANCEL intent sets it and nothing resets it, so once set, every later load or expand on
   * this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  
  public Audioplayer_1605645707_e469a39fff_PlaylistManager()
  {
    super("Audioplayer_1605645707_e469a39fff_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.evderel.mp3fullbass.nolemot.Audioplayer_1605645707_e469a39fff.PlaylistManager.action.LOAD", null, context, Audioplayer_1605645707_e469a39fff_PlaylistManager.class);
    intent.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the age check in loadPlaylist, while an intent without this extra
    // gets the positive default read in onHandleIntent.
    intent.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist, or null when it was cancelled, failed, not found or rejected as stale,
   * with the status telling which; a cancelled load leaves the status at LOADING and
   * onHandleIntent detects the cancellation itself.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus failure;
      try
      {
        // The time is taken before loading, so a slow read does not add to the measured age.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if ((!loader.isCancelled()) && (!loader.isFailed()))
        {
          // For example, with maxAgeMillis 1000 and a stored timestamp 5000 ms before now, age is
          // 5000, above the limit, so the status becomes STALE and null is returned.
          long age = now - loader.timestamp;
          // a positive max age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the new playlist here, before onHandleIntent checks for
          // cancellation and before currentPlaylist is replaced.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the two catch blocks, since every other path returns inside the try.
      setStatus(failure);
    }
    return playlist;
  }
  
  public static String getPrefix()
  {
    return "com.evderel.mp3fullbass.nolemot.Audioplayer_1605645707_e469a39fff.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING plus an
    // error broadcast; only a completed save sends the saved broadcast.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Must be called before broadcastError or the not-loaded broadcast, because both copy the status
   * field into their STATUS extra.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    writeStatus("STATUS", newStatus);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.evderel.mp3fullbass.nolemot.Audioplayer_1605645707_e469a39fff.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.FILENAME", fileName);
    broadcaster.sendBroadcast(intent);
  }
  
  private void writeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.evderel.mp3fullbass.nolemot.Audioplayer_1605645707_e469a39fff.PlaylistManager", MODE_PRIVATE);
    if (preferences == null) {
      return;
    }
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null) {
      return;
    }
    editor.putString(key, value.name());
    // commit writes synchronously, so a readStatus call made right after sees the new value.
    editor.commit();
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.evderel.mp3fullbass.nolemot.Audioplayer_1605645707_e469a39fff.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus stored = readStatus(wrapper);
    return (stored == PlaylistStatus.LOADING) || (stored == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus stored = readStatus(wrapper);
    // Also true while EXPANDING, as isLoading is, so both report busy during an expand.
    return (stored == PlaylistStatus.SAVING) || (stored == PlaylistStatus.EXPANDING);
  }
  
  private static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    SharedPreferences preferences = wrapper.getSharedPreferences("com.evderel.mp3fullbass.nolemot.Audioplayer_1605645707_e469a39fff.PlaylistManager", MODE_PRIVATE);
    // Until setStatus has run once there is no STATUS key, so UNKNOWN is returned.
    if ((preferences == null) || (!preferences.contains("STATUS"))) {
      return PlaylistStatus.UNKNOWN;
    }
    return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcaster has to exist before onHandleIntent runs, because every outcome is sent
    // through it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader used for saving is not cancelled here; only a loading loader and an active expander
    // are stopped.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
      loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.evderel.mp3fullbass.nolemot.Audioplayer_1605645707_e469a39fff.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.FILENAME");
        // Without the extra, the max age falls back to a positive default, so old files are
        // rejected; createLoadIntent always passes 0.
        long maxAge = intent.getLongExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // Checked before the result, so a cancelled load reports CANCELLED_LOADING rather than
        // not-loaded, and currentPlaylist stays as it was.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist == null)
        {
          Intent notLoaded = new Intent();
          notLoaded.setAction("com.evderel.mp3fullbass.nolemot.Audioplayer_1605645707_e469a39fff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is the reason loadPlaylist left, such as STALE or NOT_FOUND.
          notLoaded.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.STATUS", status.name());
          notLoaded.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.FILENAME", fileName);
          broadcaster.sendBroadcast(notLoaded);
          return;
        }
        Intent loaded = new Intent();
        loaded.setAction("com.evderel.mp3fullbass.nolemot.Audioplayer_1605645707_e469a39fff.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced only after a successful, uncancelled load.
        currentPlaylist = playlist;
        loaded.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.FILENAME", fileName);
        loaded.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(loaded);
        return;
      }
      if ("com.evderel.mp3fullbass.nolemot.Audioplayer_1605645707_e469a39fff.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works on currentPlaylist, so a load or setCurrentPlaylist has to come first;
        // without one the request fails at once.
        Playlist current = currentPlaylist;
        if (current == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = current.id;
        // Each extra is the id of a string-array resource whose contents are passed to addTracks.
        int filesResId = intent.getIntExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.FILENAME");
        // A null file name passes this test, but savePlaylist then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expanded = null;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander starts from the current playlist's id and title and copies its
            // descriptive fields before the resource tracks are added.
            expander = new Playlist.PlaylistExpander(current.id, current.title);
            if (expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.description = current.description;
              expander.imageUrl = current.imageUrl;
              expander.author = current.author;
              expander.category = current.category;
              expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel that arrives while building is caught here, after build has returned.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.evderel.mp3fullbass.nolemot.Audioplayer_1605645707_e469a39fff.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the shared one before any save, so a later SAVE intent
          // also writes the expanded version.
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          broadcaster.sendBroadcast(expandedIntent);
        }
        // The save runs on the same worker thread after the expanded broadcast, so listeners get
        // PLAYLIST_EXPANDED before the saved or error broadcast.
        if (saveAfterExpanding) {
          savePlaylist(expanded, fileName);
        }
        return;
      }
      if ("com.evderel.mp3fullbass.nolemot.Audioplayer_1605645707_e469a39fff.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; a null one ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.FILENAME"));
      }
      // CANCEL is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which waits
    // behind queued work, so it can reach a load or expand already in progress.
    if ((intent != null) && ("com.evderel.mp3fullbass.nolemot.Audioplayer_1605645707_e469a39fff.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent still joins the queue, where onHandleIntent matches no action for it and
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
