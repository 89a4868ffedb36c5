package com.evderel.mp3fullbass.nolemot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * The player screen: lists the playlist's tracks, shows the chosen track's details (dialog 2, with
 * dialog 3 while they are looked up) and downloads it into the audio cache.
 */
public class AudioplayerActivity extends Activity
{
   /**
    * The app's private file the playlist is saved to after its first expansion.
    */
   static final String PLAYLIST_FILENAME = "playlist";

   /**
    * The file AudioCacheService keeps its cache map in.
    */
   static final String CACHE_FILENAME = "audio_cache";

   /**
    * How long a details lookup may take before the fallback shows the item's own details.
    */
   static final long TRACK_INFO_TIMEOUT = 10000;

   private static final int TRACK_COLUMNS = 2;

   String trackTitle;
   String trackArtist;
   String trackAlbum;
   String trackGenre;
   String trackComment;
   String trackPath;

   /**
    * True while dialog 2 shows a track's details; the details menu item is disabled meanwhile.
    */
   boolean trackInfoShown;

   /**
    * The text of the last failed or cancelled download.
    */
   String downloadMessage;

   /**
    * The track the menu items act on; set by tapping a track in the list.
    */
   AudioItem chosenItem;

   private RecyclerView trackList;

   private View trackInfoView;

   private final Handler handler = new Handler(Looper.getMainLooper());

   private TrackInfoLookup lookup;

   private Runnable fallback;

   private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         if (AudioplayerPlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
         {
            // First run: build the playlist from res/values/arrays.xml and save it, so the next
            // start loads the saved file.
            AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
            Intent expand = new Intent(AudioplayerPlaylistManager.getPrefix() + "action.EXPAND", null, AudioplayerActivity.this, AudioplayerPlaylistManager.class);
            expand.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
            expand.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
            expand.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
            expand.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
            expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
            expand.putExtra("com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expand);
         }
         else
         {
            trackList.setAdapter(new TrackAdapter(AudioplayerPlaylistManager.getCurrentPlaylist().tracks));
         }
      }
   };

   private final ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      @SuppressWarnings("unchecked")
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         ((ServiceBinder<AudioCacheService>) service).getService().setCurrentFilename(CACHE_FILENAME);
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.audioplayer);
      trackList = findViewById(R.id.track_list);
      trackList.setLayoutManager(new ColumnGridLayoutManager(this, TRACK_COLUMNS));
      trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);

      IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
      filter.addAction(AudioplayerPlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
      filter.addAction(AudioplayerPlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
      // The manager's broadcasts carry the default category, which a filter must name to match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
      startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

      Intent cacheIntent = new Intent("com.evderel.mp3fullbass.nolemot.AudioCache.action.START", null, this, AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
   }

   @Override
   protected void onDestroy()
   {
      cancelTrackInfoLookup();
      LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
      unbindService(cacheConnection);
      super.onDestroy();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.track, menu);
      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      menu.findItem(R.id.track_details).setEnabled(chosenItem != null && !trackInfoShown);
      menu.findItem(R.id.track_download).setEnabled(chosenItem != null);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item.getItemId() == R.id.track_details)
      {
         lookUpTrackInfo(chosenItem);
         return true;
      }
      if (item.getItemId() == R.id.track_download)
      {
         new Downloader(this, chosenItem.path, new DownloadListenerImpl(this, chosenItem)).start();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      if (id == 2)
      {
         Dialog dialog = new AlertDialog.Builder(this)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, null)
               .create();
         dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
         {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
               trackInfoShown = false;
               updateTrackMenu();
            }
         });
         return dialog;
      }
      if (id == 3)
      {
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(getString(R.string.getting_track_info));
         return dialog;
      }
      return super.onCreateDialog(id);
   }

   /**
    * Shows dialog 3 and reads the item's tags off the main thread; the answer goes to
    * TrackInfoListenerImpl, a failure to TrackInfoErrorRunnable, and with no answer in
    * TRACK_INFO_TIMEOUT ShowTrackInfoRunnable shows the item's own details.
    */
   private void lookUpTrackInfo(AudioItem item)
   {
      showDialog(3);
      fallback = new ShowTrackInfoRunnable(this, item);
      handler.postDelayed(fallback, TRACK_INFO_TIMEOUT);
      lookup = new TrackInfoLookup(new TrackInfoListenerImpl(this, item));
      lookup.execute(item.path);
   }

   /**
    * Drops the fallback and the answer of a lookup still running.
    */
   void cancelTrackInfoLookup()
   {
      handler.removeCallbacks(fallback);
      fallback = null;
      if (lookup != null)
      {
         // A cancelled AsyncTask never calls onPostExecute.
         lookup.cancel(false);
         lookup = null;
      }
   }

   /**
    * Puts the track fields into dialog 2's views.
    */
   void fillTrackInfo()
   {
      ((TextView) trackInfoView.findViewById(R.id.track_title)).setText(getString(R.string.track_title, trackTitle));
      ((TextView) trackInfoView.findViewById(R.id.track_artist)).setText(getString(R.string.track_artist, trackArtist));
      ((TextView) trackInfoView.findViewById(R.id.track_album)).setText(getString(R.string.track_album, trackAlbum));
      ((TextView) trackInfoView.findViewById(R.id.track_genre)).setText(getString(R.string.track_genre, trackGenre));
      ((TextView) trackInfoView.findViewById(R.id.track_comment)).setText(getString(R.string.track_comment, trackComment));
      ((TextView) trackInfoView.findViewById(R.id.track_path)).setText(getString(R.string.track_path, trackPath));
   }

   void updateTrackMenu()
   {
      invalidateOptionsMenu();
   }

   /**
    * Tells where the file was saved, or why there is none.
    */
   void handleDownload(AudioItem item, Download download)
   {
      if (download.path != null)
      {
         Toast.makeText(this, getString(R.string.download_saved, item.title, download.path), Toast.LENGTH_LONG).show();
      }
      else
      {
         Toast.makeText(this, downloadMessage, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Reads artist, album and genre with MediaMetadataRetriever; a missing tag reads as an empty
    * string, and null stands for a failed read.
    */
   private final class TrackInfoLookup extends AsyncTask<String, Void, TrackInfo>
   {
      private final TrackInfoListener listener;

      TrackInfoLookup(TrackInfoListener listener)
      {
         this.listener = listener;
      }

      @Override
      protected TrackInfo doInBackground(String... paths)
      {
         MediaMetadataRetriever retriever = new MediaMetadataRetriever();
         try
         {
            // The header map makes the retriever accept a URL as well as a file path.
            retriever.setDataSource(paths[0], new HashMap<String, String>());
            return new TrackInfo(
                  Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), ""),
                  Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), ""),
                  Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE), ""));
         }
         catch (RuntimeException e)
         {
            return null;
         }
         finally
         {
            try
            {
               retriever.release();
            }
            catch (IOException e)
            {
            }
         }
      }

      @Override
      protected void onPostExecute(TrackInfo trackInfo)
      {
         if (trackInfo != null)
         {
            listener.onTrackInfo(trackInfo);
         }
         else
         {
            cancelTrackInfoLookup();
            new TrackInfoErrorRunnable(AudioplayerActivity.this).run();
         }
      }
   }

   private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
   {
      private final List<AudioItem> tracks;

      TrackAdapter(List<AudioItem> tracks)
      {
         this.tracks = tracks;
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
      {
         return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false))
         {
         };
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
      {
         final AudioItem item = tracks.get(position);
         ((TextView) holder.itemView).setText(item.title);
         holder.itemView.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               chosenItem = item;
               updateTrackMenu();
            }
         });
      }

      @Override
      public int getItemCount()
      {
         return tracks.size();
      }
   }
}
