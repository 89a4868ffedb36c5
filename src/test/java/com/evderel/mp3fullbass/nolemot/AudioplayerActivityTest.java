/*
 * Drives AudioplayerActivity the way a user would: start() binds the cache service through
 * AndroidHost, builds the activity, runs the services its setup started and advances the main
 * looper. Every AsyncTask goes to a paused executor that a test drains with runAll, so the track
 * details lookup can be held back until the timeout has passed or let through at a chosen moment.
 * Track tags come from ShadowMediaMetadataRetriever, and downloads come from a local HttpServer
 * started by the test that needs it. broadcasts collects what listen() registers for, across every
 * call to start in a test.
 */
package com.evderel.mp3fullbass.nolemot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest
{
   private final Application app = RuntimeEnvironment.getApplication();
   private final AndroidHost host = new AndroidHost(app);
   /**
    * Holds every AsyncTask until runAll; it is installed in setUp and shut down in tearDown so
    * held work does not carry into the next test.
    */
   private final PausedExecutorService background = new PausedExecutorService();
   private final List<String> broadcasts = new ArrayList<>();
   private AudioCacheService cache;
   private AudioplayerActivity activity;

   @Before
   public void setUp()
   {
      ShadowPausedAsyncTask.overrideExecutor(background);
   }

   @After
   public void tearDown()
   {
      background.shutdownNow();
   }

   private void start() throws Exception
   {
      // The cache service is bound before the activity is built, so the activity's bindService is
      // answered with this instance.
      cache = host.bindCacheService();
      activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
      // Runs the playlist work and any other services the activity's setup started.
      host.runStartedServices();
      // Advancing the clock 100 ms runs main-thread tasks posted with delays up to that long.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
   }

   private RecyclerView list()
   {
      return (RecyclerView) activity.findViewById(R.id.track_list);
   }

   private String text(Dialog dialog, int id)
   {
      return ((TextView) dialog.findViewById(id)).getText().toString();
   }

   /** Records the actions of the local broadcasts given and the text each carries under extra. */
   private void listen(final String extra, String... actions)
   {
      IntentFilter filter = new IntentFilter();
      for (String action : actions)
      {
         filter.addAction(action);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            // Records the action itself when no extra is named, otherwise the text under that
            // extra, which may be null.
            broadcasts.add(extra == null ? intent.getAction() : intent.getStringExtra(extra));
         }
      }, filter);
   }

   @Test
   public void listsTheTracksExpandedOnFirstStartAndLoadedFromTheSavedFileNext() throws Exception
   {
      String[] titles = app.getResources().getStringArray(R.array.track_titles);
      start();
      // The first start has no saved playlist, so the playlist is built from the resource arrays
      // and saved to this file.
      assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
      // Registered after the first start, so only the second start's broadcasts are recorded.
      listen(null, AudioplayerPlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED, AudioplayerPlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
      // Dropping the playlist held in memory makes the second start read the saved file.
      AudioplayerPlaylistManager.setCurrentPlaylist(null);
      start();
      // Only LOADED and no EXPANDED, so the second start read the file rather than building the
      // playlist again.
      assertEquals(List.of(AudioplayerPlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED), broadcasts);
      String[] shown = new String[list().getChildCount()];
      for (int i = 0; i < shown.length; i++)
      {
         shown[i] = ((TextView) list().getChildAt(i)).getText().toString();
      }
      // The list shows the titles in the order of the track_titles array.
      assertArrayEquals(titles, shown);
   }

   @Test
   public void detailsShowTheTagsOfTheChosenTrack() throws Exception
   {
      start();
      String url = app.getResources().getStringArray(R.array.track_files)[1];
      // Tags for the second track. The genre is left unset, so its field is expected to show an
      // empty value.
      ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
      ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
      // Clicking the row chooses the track, and the menu item opens dialog 3 while the lookup
      // waits in the paused executor.
      list().getChildAt(1).performClick();
      shadowOf(activity).clickMenuItem(R.id.track_details);
      assertTrue(shadowOf(activity).getDialogById(3).isShowing());
      // runAll performs the lookup, and idling the main looper delivers its answer, which replaces
      // dialog 3 with the details dialog 2.
      background.runAll();
      shadowOf(Looper.getMainLooper()).idle();

      assertNull(shadowOf(activity).getDialogById(3));
      Dialog details = shadowOf(activity).getDialogById(2);
      assertTrue(details.isShowing());
      assertEquals(activity.getString(R.string.track_artist, "Some Artist"), text(details, R.id.track_artist));
      assertEquals(activity.getString(R.string.track_album, "Some Album"), text(details, R.id.track_album));
      assertEquals(activity.getString(R.string.track_genre, ""), text(details, R.id.track_genre));
      assertEquals(activity.getString(R.string.track_path, url), text(details, R.id.track_path));
   }

   @Test
   public void withNoAnswerInTimeTheFallbackShowsTitleAndPathAndALateAnswerIsDropped() throws Exception
   {
      start();
      String url = app.getResources().getStringArray(R.array.track_files)[0];
      ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Late Artist");
      list().getChildAt(0).performClick();
      shadowOf(activity).clickMenuItem(R.id.track_details);
      // The lookup is never run, so only the timeout can show the details.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.TRACK_INFO_TIMEOUT));

      Dialog details = shadowOf(activity).getDialogById(2);
      assertTrue(details.isShowing());
      String title = app.getResources().getStringArray(R.array.track_titles)[0];
      // The fallback fills the title from the list item and the path from its file, with no tags.
      assertEquals(activity.getString(R.string.track_title, title), text(details, R.id.track_title));
      assertEquals(activity.getString(R.string.track_path, url), text(details, R.id.track_path));
      // The lookup runs only now, after the fallback is showing.
      background.runAll();
      shadowOf(Looper.getMainLooper()).idle();
      // The artist stays empty even though tags for it were registered, so the late answer did not
      // reach the dialog.
      assertEquals(activity.getString(R.string.track_artist, ""), text(details, R.id.track_artist));
   }

   @Test
   public void aFailingLookupShowsTheErrorToastAndNoDetailsLater() throws Exception
   {
      start();
      String url = app.getResources().getStringArray(R.array.track_files)[2];
      // Reading this track's data source throws, so the lookup fails instead of answering.
      ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("unreadable"));
      list().getChildAt(2).performClick();
      shadowOf(activity).clickMenuItem(R.id.track_details);
      // The failing lookup runs first; the clock then passes the whole timeout to show no details
      // dialog appears afterwards.
      background.runAll();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.TRACK_INFO_TIMEOUT));

      // The error toast carries the unable_to_get_track_info text, and both dialog 3 and dialog 2
      // are absent.
      assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(activity).getDialogById(3));
      assertNull(shadowOf(activity).getDialogById(2));
   }

   @Test
   public void aDownloadOrACachedFileTellsWhereTheFileIsAndAFailedOneWhy() throws Exception
   {
      byte[] audio = {'R', 'I', 'F', 'F', 1, 2, 3};
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/ok.wav", exchange -> {
         exchange.getResponseHeaders().set("Content-Type", "audio/wav");
         // The declared length matches the body, which is then written in full.
         exchange.sendResponseHeaders(200, audio.length);
         exchange.getResponseBody().write(audio);
         exchange.close();
      });
      server.createContext("/missing.wav", exchange -> {
         // A length of -1 sends the 404 with no body.
         exchange.sendResponseHeaders(404, -1);
         exchange.close();
      });
      server.start();
      try
      {
         String base = "http://127.0.0.1:" + server.getAddress().getPort();
         start();
         // The chosen item is set directly instead of clicking a row, so the url can point at the
         // local server.
         activity.chosenItem = new AudioItem(base + "/ok.wav", "Served track", "", "audio/wav");
         shadowOf(activity).clickMenuItem(R.id.track_download);
         // Runs the download the menu item started and delivers its answer, which raises the
         // toast.
         host.runStartedServices();
         String path = cache.getFilePath(base + "/ok.wav");
         assertEquals(activity.getString(R.string.download_saved, "Served track", path), ShadowToast.getTextOfLatestToast());
         assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
         ShadowToast.reset();
         // A second download of the same url, now cached, must report the same path.
         shadowOf(activity).clickMenuItem(R.id.track_download);
         host.runStartedServices();
         assertEquals(activity.getString(R.string.download_saved, "Served track", path), ShadowToast.getTextOfLatestToast());

         // Listening starts only now, so the recorded messages belong to the failing download.
         listen("com.evderel.mp3fullbass.nolemot.extra.ERROR_MESSAGE", "com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.ERROR");
         activity.chosenItem = new AudioItem(base + "/missing.wav", "Missing track", "", "audio/wav");
         shadowOf(activity).clickMenuItem(R.id.track_download);
         host.runStartedServices();
         // The last ERROR message is not empty, and the toast repeats it word for word.
         assertFalse(broadcasts.get(broadcasts.size() - 1).isEmpty());
         assertEquals(broadcasts.get(broadcasts.size() - 1), ShadowToast.getTextOfLatestToast());
      }
      finally
      {
         // Stopped in finally so a failed assertion does not leave the port bound.
         server.stop(0);
      }
   }
}
