/*
 * Checks the playlist managers' load, save, expand and cancel paths. Each action is started as an
 * intent and run by AndroidHost, and the local broadcasts that answer are recorded as short event
 * strings. The current playlist is static, so setUp clears it before each test, and several tests
 * clear it again between steps so a later load must read the file. Status is checked in two ways:
 * from the STATUS extra of broadcasts, and from what each manager stores in its shared preferences
 * and reports through isLoading, isSaving and isExpanding. Playlists are compared as text built by
 * describe, field by field and track by track.
 */
package com.evderel.mp3fullbass.nolemot;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioplayerPlaylistManager as the app does: intents started through AndroidHost, answers
 * caught as local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
   /**
    * Every action is this prefix plus "action." or "broadcast." and a name.
    */
   private static final String PREFIX = AudioplayerPlaylistManager.getPrefix();

   /**
    * Extras other than filename and status are built from this prefix, as the intents below show.
    */
   private static final String EXTRA = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.";

   private Application app;

   private AndroidHost host;

   /**
    * Each broadcast as its action's last part, then its STATUS extra if it has one.
    */
   private final List<String> events = new ArrayList<>();

   private final BroadcastReceiver receiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String status = intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS);
         // A broadcast whose action is PREFIX + "broadcast.ERROR" with status ERROR_SAVING is
         // recorded as "ERROR ERROR_SAVING"; one with no status keeps just the name.
         events.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
      }
   };

   @Before
   public void setUp()
   {
      app = RuntimeEnvironment.getApplication();
      host = new AndroidHost(app);
      // The static current playlist is cleared so a playlist left by an earlier test cannot answer
      // a load.
      AudioplayerPlaylistManager.setCurrentPlaylist(null);
      IntentFilter filter = new IntentFilter();
      for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"))
      {
         filter.addAction(PREFIX + "broadcast." + name);
      }
      // Added so broadcasts sent with CATEGORY_DEFAULT match the filter.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
   }

   @After
   public void tearDown()
   {
      // The receiver is unregistered because the LocalBroadcastManager outlives the test.
      LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
   }

   @Test
   public void savedPlaylistLoadsBackWithItsFieldsAndTracks() throws Exception
   {
      Playlist playlist = new Playlist("mix", "Evening mix");
      playlist.description = "Slow = calm\nand long";
      playlist.author = "Ann";
      playlist.imageUrl = "http://127.0.0.1:8000/cover.png";
      playlist.link = "http://127.0.0.1:8000/";
      playlist.version = "2";
      playlist.created = "2020-11-17";
      playlist.genre = "Bass";
      playlist.category = "Music";
      // A non-ASCII title, and below it a track with a null description, together with the '=' and
      // line break in the description, show the saved file keeps such text.
      playlist.tracks.add(new AudioItem("http://127.0.0.1:8000/a.wav", "Å", "first", "audio/wav"));
      playlist.tracks.add(new AudioItem("http://127.0.0.1:8000/b.wav", "B", null, "audio/wav"));
      AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
      run(save("mix"));
      // Cleared so the load has to read the file just written.
      AudioplayerPlaylistManager.setCurrentPlaylist(null);

      run(AudioplayerPlaylistManager.createLoadIntent(app, "mix"));

      assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), events);
      // Every playlist field and every track matches after the round trip.
      assertEquals(describe(playlist), describe(AudioplayerPlaylistManager.getCurrentPlaylist()));
   }

   @Test
   public void loadTellsWhyNothingWasLoaded() throws Exception
   {
      // A name with no file answers NOT_FOUND.
      run(AudioplayerPlaylistManager.createLoadIntent(app, "missing"));
      // An empty name answers ERROR with ERROR_LOADING rather than PLAYLIST_NOT_LOADED.
      run(AudioplayerPlaylistManager.createLoadIntent(app, ""));
      AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("old", "Old"));
      run(save("old"));
      // The managers age a file by System.currentTimeMillis, which Robolectric leaves running.
      Thread.sleep(50);
      // A maximum age of 10 ms is passed after the 50 ms sleep, so the file is STALE. The next
      // load allows 600000 ms and loads it.
      run(AudioplayerPlaylistManager.createLoadIntent(app, "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
      run(AudioplayerPlaylistManager.createLoadIntent(app, "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 600000L));
      // A file that is not a playlist fails the read without throwing.
      writeJunk();
      run(AudioplayerPlaylistManager.createLoadIntent(app, "junk"));

      assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING", "PLAYLIST_SAVED",
            "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED ERROR_LOADING"), events);
      // Once every load and save has ended, none of the three flags is still set.
      assertEquals("---", flags());
   }

   @Test
   public void expandBuildsTracksFromTheArraysThenSavesThem() throws Exception
   {
      Playlist start = new Playlist("radio", "Radio");
      start.description = "Placeholder tracks";
      start.author = "Ann";
      start.version = "1";
      AudioplayerPlaylistManager.setCurrentPlaylist(start);
      // Each stored status, with what isLoading, isSaving and isExpanding read at that moment
      final List<String> stored = new ArrayList<>();
      // The listener pairs each stored status with the flags read at that moment, so "SAVING -S-"
      // means only isSaving was true.
      SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> stored.add(preferences.getString(key, null) + " " + flags());
      SharedPreferences preferences = app.getSharedPreferences("com.evderel.mp3fullbass.nolemot.Audioplayer_1605631607_e8aed70a1c.PlaylistManager", 0);
      preferences.registerOnSharedPreferenceChangeListener(listener);

      // Handled on this thread, so that the listener is told of each status as it is stored
      Robolectric.buildIntentService(AudioplayerPlaylistManager.class, withTracks(new Intent(PREFIX + "action.EXPAND", null, app, AudioplayerPlaylistManager.class))
            .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "radio")
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)).create().handleIntent();
      ShadowLooper.idleMainLooper();
      preferences.unregisterOnSharedPreferenceChangeListener(listener);

      assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
      // When EXPANDING is stored all three flags read true; the other three statuses are stored
      // with the flags reading as shown in each entry.
      assertEquals(asList("EXPANDING LSE", "EXPANDED ---", "SAVING -S-", "SAVED ---"), stored);
      Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
      // The expanded playlist is handed on as the same object, not a copy.
      assertSame(expanded, AudioService.playlist);
      Resources resources = app.getResources();
      String[] files = resources.getStringArray(R.array.track_files);
      String[] titles = resources.getStringArray(R.array.track_titles);
      String[] descriptions = resources.getStringArray(R.array.track_descriptions);
      String[] types = resources.getStringArray(R.array.track_types);
      StringBuilder tracks = new StringBuilder();
      for (int i = 0; i < files.length; i++)
      {
         // Each track line is built in describe's format from the four arrays at the same index.
         tracks.append(files[i]).append('|').append(titles[i]).append('|').append(descriptions[i]).append('|').append(types[i]).append('\n');
      }
      // The fields left unset in the start playlist come out as the text null, since String.join
      // writes null that way.
      assertEquals("radio|Radio|Placeholder tracks|Ann|null|null|1|null|null|null\n" + tracks, describe(expanded));

      AudioplayerPlaylistManager.setCurrentPlaylist(null);
      // Loading the file that the expand saved gives back the same playlist.
      run(AudioplayerPlaylistManager.createLoadIntent(app, "radio"));
      assertEquals(describe(expanded), describe(AudioplayerPlaylistManager.getCurrentPlaylist()));
   }

   @Test
   public void theOtherManagersTellAFailedReadAndHandTheExpandedPlaylistOn() throws Exception
   {
      // A start file is written straight through PlaylistLoader, with no manager involved.
      new Playlist.PlaylistLoader(new Playlist("start", "Start")).save(app, "start");
      writeJunk();
      int trackCount = app.getResources().getStringArray(R.array.track_files).length;
      for (Intent load : asList(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.createLoadIntent(app, "start"),
            Audioplayer_1605629950_ad3f833bf1_PlaylistManager.createLoadIntent(app, "start"),
            Audioplayer_1605630331_90b838e041_PlaylistManager.createLoadIntent(app, "start"),
            Audioplayer_1605645707_e469a39fff_PlaylistManager.createLoadIntent(app, "start")))
      {
         // The manager's short class name is the assertion message, so a failure names the
         // manager.
         String manager = load.getComponent().getShortClassName();
         run(load);
         // The copy keeps the load intent's component and extras; only LOAD in the action becomes
         // EXPAND, and the four array ids are added.
         run(withTracks(new Intent(load).setAction(load.getAction().replace("LOAD", "EXPAND"))));
         // Each manager's expand fills AudioService.playlist with one track per entry of
         // track_files.
         assertEquals(manager, trackCount, AudioService.playlist.tracks.size());

         run(new Intent(load).putExtra(EXTRA + "FILENAME", "junk"));
         // The preferences name is the action cut after ".PlaylistManager": an action ending
         // ".PlaylistManager.action.LOAD" gives everything up to and including ".PlaylistManager".
         String preferences = load.getAction().substring(0, load.getAction().indexOf(".PlaylistManager.") + ".PlaylistManager".length());
         // A failed read leaves ERROR_LOADING under STATUS in that manager's own preferences.
         assertEquals(manager, "ERROR_LOADING", app.getSharedPreferences(preferences, 0).getString("STATUS", null));
      }
   }

   @Test
   public void expandAndSaveFailWithoutACurrentPlaylist() throws Exception
   {
      // No playlist is current, since setUp cleared it, so both actions fail.
      run(new Intent(PREFIX + "action.EXPAND", null, app, AudioplayerPlaylistManager.class));
      run(save("none"));

      assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), events);
   }

   @Test
   public void cancelStopsTheWork() throws Exception
   {
      // CANCEL acts in onStartCommand; a load that this instance then finishes reports it.
      IntentServiceController<AudioplayerPlaylistManager> controller = Robolectric.buildIntentService(AudioplayerPlaylistManager.class).create();
      // Sent to onStartCommand only, so CANCEL is applied by this instance and nothing is queued
      // for the host.
      controller.get().onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, AudioplayerPlaylistManager.class), 0, 1);
      controller.get().onHandleIntent(AudioplayerPlaylistManager.createLoadIntent(app, "mix"));
      controller.destroy();
      // The answer to the cancelled load is delivered only once the main looper is idled.
      ShadowLooper.idleMainLooper();
      assertEquals(asList("ERROR CANCELLED_LOADING"), events);

      // What the manager's CANCEL sets on its loader and expander
      Playlist playlist = new Playlist("mix", "Mix");
      Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
      writer.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      // A writer set to CANCEL throws InterruptedIOException from save.
      assertThrows(InterruptedIOException.class, () -> writer.save(app, "mix"));
      // Nothing was left under that name, so a fresh load finds no file.
      assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().load(app, "mix"));
      new Playlist.PlaylistLoader(playlist).save(app, "mix");
      Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
      reader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      // The file now exists, but a reader set to CANCEL is marked cancelled and gives no playlist.
      reader.load(app, "mix");
      assertTrue(reader.isCancelled());
      assertNull(reader.getPlaylist(app));
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix", "Mix");
      expander.cancel();
      // After cancel, build returns null even though a track was added.
      assertNull(expander.addTracks(new String[] {"http://127.0.0.1:8000/a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {""}).build());
      assertTrue(expander.isCancelled());
   }

   private static Intent withTracks(Intent expand)
   {
      // The ids of the four resource arrays an expand reads for paths, titles, descriptions and
      // types.
      return expand.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
   }

   private void writeJunk() throws IOException
   {
      // The junk file is written in the app's files directory, where the managers look for a
      // playlist by name.
      OutputStream out = app.openFileOutput("junk", Context.MODE_PRIVATE);
      out.write("just some text\n".getBytes("UTF-8"));
      out.close();
   }

   private Intent save(String fileName)
   {
      // Saves whatever playlist is current under fileName.
      return new Intent(PREFIX + "action.SAVE", null, app, AudioplayerPlaylistManager.class).putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, fileName);
   }

   private void run(Intent intent) throws ReflectiveOperationException
   {
      app.startService(intent);
      // Runs the manager to the end of its intents and delivers its broadcasts before returning.
      host.runStartedServices();
   }

   private String flags()
   {
      // Three characters, L, S and E or '-' in each place; "---" means no load, save or expand is
      // in progress.
      return (AudioplayerPlaylistManager.isLoading(app) ? "L" : "-") + (AudioplayerPlaylistManager.isSaving(app) ? "S" : "-")
            + (AudioplayerPlaylistManager.isExpanding(app) ? "E" : "-");
   }

   private static String describe(Playlist playlist)
   {
      // One line of the ten playlist fields joined by '|', followed by one line per track in
      // playlist order.
      StringBuilder text = new StringBuilder(String.join("|", playlist.id, playlist.title, playlist.description, playlist.author,
            playlist.imageUrl, playlist.link, playlist.version, playlist.created, playlist.genre, playlist.category)).append('\n');
      for (AudioItem item : playlist.tracks)
      {
         text.append(item.path).append('|').append(item.title).append('|').append(item.description).append('|').append(item.type).append('\n');
      }
      return text.toString();
   }
}
