package com.evderel.mp3fullbass.nolemot;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A titled list of tracks. PlaylistLoader reads one from, or writes one to, an app-private file;
 * PlaylistExpander builds a new one from string arrays.
 */
final class Playlist
{

   final String id;

   final String title;

   String description;

   String author;

   String imageUrl;

   String link;

   String version;

   String created;

   String genre;

   String category;

   /**
    * Never null.
    */
   final List<AudioItem> tracks = new ArrayList<>();

   Playlist(String id, String title)
   {
      this.id = id;
      this.title = title;
   }

   /**
    * Reads a playlist from, or writes one to, the app's private file of a given name. The file is
    * java.util.Properties text: the save time, each field that is set, the number of tracks, and
    * under "track.n." each track's path, title, description and type.
    */
   static final class PlaylistLoader
   {

      enum CancelMode
      {
         CANCEL
      }

      private static final String ENCODING = "UTF-8";

      private static final String TIMESTAMP = "timestamp";

      private static final String TRACKS = "tracks";

      /**
       * Set from another thread to stop a read or write; looked at before the file is opened and
       * before each track.
       */
      volatile CancelMode cancelMode;

      /**
       * When the file that load read was saved, in milliseconds since the epoch.
       */
      long timestamp;

      /**
       * The playlist to write, or the one load read; null after a cancelled or failed read.
       */
      private Playlist playlist;

      private volatile boolean pending = true;

      private volatile boolean running;

      private boolean failed;

      PlaylistLoader()
      {
      }

      PlaylistLoader(Playlist playlist)
      {
         this.playlist = playlist;
      }

      /**
       * Throws FileNotFoundException when there is no such file. A file without a save time and a
       * track count is not a playlist, and leaves isFailed() true.
       */
      void load(Context context, String fileName) throws IOException
      {
         pending = false;
         running = true;
         try
         {
            if (isCancelled())
            {
               return;
            }
            Properties properties = new Properties();
            Reader reader = new InputStreamReader(context.openFileInput(fileName), ENCODING);
            try
            {
               properties.load(reader);
            }
            finally
            {
               reader.close();
            }
            long savedAt = Long.parseLong(properties.getProperty(TIMESTAMP));
            int count = Integer.parseInt(properties.getProperty(TRACKS));
            Playlist loaded = new Playlist(properties.getProperty("id"), properties.getProperty("title"));
            loaded.description = properties.getProperty("description");
            loaded.author = properties.getProperty("author");
            loaded.imageUrl = properties.getProperty("imageUrl");
            loaded.link = properties.getProperty("link");
            loaded.version = properties.getProperty("version");
            loaded.created = properties.getProperty("created");
            loaded.genre = properties.getProperty("genre");
            loaded.category = properties.getProperty("category");
            for (int i = 0; i < count; i++)
            {
               if (isCancelled())
               {
                  return;
               }
               String track = "track." + i + ".";
               loaded.tracks.add(new AudioItem(properties.getProperty(track + "path"), properties.getProperty(track + "title"),
                     properties.getProperty(track + "description"), properties.getProperty(track + "type")));
            }
            timestamp = savedAt;
            playlist = loaded;
         }
         catch (IllegalArgumentException e)
         {
            // A missing or malformed number (NumberFormatException), or a malformed Unicode escape
            failed = true;
         }
         finally
         {
            running = false;
         }
      }

      /**
       * The playlist that load read; the file is read whole by then, so the context is not needed.
       */
      Playlist getPlaylist(Context context)
      {
         return playlist;
      }

      /**
       * Writes the playlist with the current time. A cancel throws InterruptedIOException before
       * the file is opened, so a cancelled save leaves the file as it was.
       */
      void save(Context context, String fileName) throws IOException
      {
         pending = false;
         running = true;
         try
         {
            Properties properties = new Properties();
            properties.setProperty(TIMESTAMP, Long.toString(System.currentTimeMillis()));
            put(properties, "id", playlist.id);
            put(properties, "title", playlist.title);
            put(properties, "description", playlist.description);
            put(properties, "author", playlist.author);
            put(properties, "imageUrl", playlist.imageUrl);
            put(properties, "link", playlist.link);
            put(properties, "version", playlist.version);
            put(properties, "created", playlist.created);
            put(properties, "genre", playlist.genre);
            put(properties, "category", playlist.category);
            properties.setProperty(TRACKS, Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size() && !isCancelled(); i++)
            {
               AudioItem item = playlist.tracks.get(i);
               String track = "track." + i + ".";
               put(properties, track + "path", item.path);
               put(properties, track + "title", item.title);
               put(properties, track + "description", item.description);
               put(properties, track + "type", item.type);
            }
            if (isCancelled())
            {
               throw new InterruptedIOException("Saving " + fileName + " was cancelled");
            }
            Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), ENCODING);
            try
            {
               properties.store(writer, null);
            }
            finally
            {
               writer.close();
            }
         }
         finally
         {
            running = false;
         }
      }

      /**
       * A null value is left out, and reads back as null.
       */
      private static void put(Properties properties, String key, String value)
      {
         if (value != null)
         {
            properties.setProperty(key, value);
         }
      }

      boolean isCancelled()
      {
         return cancelMode == CancelMode.CANCEL;
      }

      boolean isFailed()
      {
         return failed;
      }

      /**
       * True while reading or writing.
       */
      boolean isRunning()
      {
         return running;
      }

      /**
       * True until the read or write starts.
       */
      boolean isPending()
      {
         return pending;
      }
   }

   /**
    * Builds a new playlist: the fields set here, and one track per entry of the arrays given to
    * addTracks.
    */
   static final class PlaylistExpander
   {

      private final String id;

      private final String title;

      String description;

      String author;

      String imageUrl;

      String link;

      String version;

      String created;

      String genre;

      String category;

      private final List<AudioItem> tracks = new ArrayList<>();

      private volatile boolean pending = true;

      private volatile boolean running;

      private volatile boolean cancelled;

      PlaylistExpander(String id, String title)
      {
         this.id = id;
         this.title = title;
      }

      /**
       * The arrays run in step: entry n of each makes track n, files[n] being its URL. A cancel
       * stops before the next track.
       */
      PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
      {
         pending = false;
         running = true;
         try
         {
            for (int i = 0; i < files.length && !cancelled; i++)
            {
               tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
         }
         finally
         {
            running = false;
         }
         return this;
      }

      /**
       * Null once cancelled.
       */
      Playlist build()
      {
         pending = false;
         running = true;
         try
         {
            if (cancelled)
            {
               return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.version = version;
            playlist.created = created;
            playlist.genre = genre;
            playlist.category = category;
            playlist.tracks.addAll(tracks);
            return playlist;
         }
         finally
         {
            running = false;
         }
      }

      void cancel()
      {
         cancelled = true;
      }

      boolean isCancelled()
      {
         return cancelled;
      }

      /**
       * True while adding tracks or building.
       */
      boolean isRunning()
      {
         return running;
      }

      /**
       * True until tracks are first added or the playlist is built.
       */
      boolean isPending()
      {
         return pending;
      }
   }
}
