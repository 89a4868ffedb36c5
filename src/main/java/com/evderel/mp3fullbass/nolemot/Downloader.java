/*
 * Runs one cache download and reports its end to a listener. start registers the receiver with the
 * app's LocalBroadcastManager for four cache actions, then sends the DOWNLOAD action with the URL
 * to AudioCacheService. The receiver picks out the broadcasts about this URL and hands each
 * outcome to finish. finish unregisters the receiver and calls onDownloaded with the saved path,
 * or with null.
 */
package com.evderel.mp3fullbass.nolemot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks AudioCacheService to download one URL and turns the cache's broadcasts for that URL into
 * listener calls: onStatus for an error (-1) or a cancel (-3) with the text to show, then
 * onDownloaded once the download has ended, whatever the outcome.
 */
final class Downloader
{
   interface DownloadListener
   {
      void onDownloaded(Download download);

      void onStatus(String text, int code);
   }

   private final Context context;

   private final String url;

   private final DownloadListener listener;

   private final BroadcastReceiver receiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.DOWNLOADED".equals(action)
               || "com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
         {
            // Success broadcasts name the URL in FROM_URI, while error and status broadcasts name
            // it in FILE. A broadcast for any other URL is ignored, so several Downloaders can
            // wait at the same time.
            if (url.equals(intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI")))
            {
               finish(new Download(intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.TO_PATH")));
            }
         }
         else if ("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.ERROR".equals(action))
         {
            if (url.equals(intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FILE")))
            {
               // onStatus runs before finish, so the listener already holds the message when its
               // onDownloaded runs.
               listener.onStatus(intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.ERROR_MESSAGE"), -1);
               finish(new Download(null));
            }
         }
         else if (url.equals(intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FILE"))
               && CacheItem.Status.CANCELLED.name().equals(intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.STATUS")))
         {
            // Given the filter, only STATUS_CHANGE reaches this branch. Only a CANCELLED status
            // ends the download; every other status is ignored.
            listener.onStatus(context.getString(R.string.download_cancelled), -3);
            finish(new Download(null));
         }
      }
   };

   Downloader(Context context, String url, DownloadListener listener)
   {
      this.context = context;
      this.url = url;
      this.listener = listener;
   }

   void start()
   {
      IntentFilter filter = new IntentFilter("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.ERROR");
      filter.addAction("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast.STATUS_CHANGE");
      // The cache's broadcasts carry the default category, which a filter must name to match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // The receiver is registered before the service is asked for the download, so a reply cannot
      // arrive while nothing is listening.
      LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

      Intent intent = new Intent("com.evderel.mp3fullbass.nolemot.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
      intent.putExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI", url);
      context.startService(intent);
   }

   private void finish(Download download)
   {
      // Once unregistered, later broadcasts for the same URL no longer reach this Downloader.
      LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
      listener.onDownloaded(download);
   }
}
