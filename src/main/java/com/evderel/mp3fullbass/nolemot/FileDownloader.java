package com.evderel.mp3fullbass.nolemot;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP on its worker thread, one intent at a time. Every
 * broadcast carries the extras of the intent it answers, so AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT go back to the service unchanged.
 */
public class FileDownloader extends AudioCacheWorker
{
    private static final String ACTION_CANCEL = "com.evderel.mp3fullbass.nolemot.FileDownloader.action.CANCEL";

    /**
     * PROGRESS is broadcast at most this often.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * URI -> TIMESTAMP of its latest CANCEL. Written on the main thread by onStartCommand and read
     * on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader()
    {
        super("FileDownloader", "com.evderel.mp3fullbass.nolemot.FileDownloader.broadcast.");
    }

    /**
     * Cancel is acted on here on the main thread, because onHandleIntent would only see it after
     * the download it cancels. A download whose TIMESTAMP is not later than the CANCEL's stops at
     * its next read, or is skipped if it has not started yet.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI");
            if(fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra("com.evderel.mp3fullbass.nolemot.extra.TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcastError(Intent intent, String errorMessage)
    {
        intent.putExtra("com.evderel.mp3fullbass.nolemot.extra.ERROR_MESSAGE", errorMessage);
        broadcast(intent, "ERROR");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancelling is handled in onStartCommand
        if(intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;

        String fromUri = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.evderel.mp3fullbass.nolemot.extra.TIMESTAMP", 0);
        if(isCancelled(fromUri, timestamp))
        {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        File file = new File(toPath);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra("com.evderel.mp3fullbass.nolemot.extra.ACCEPT_HEADER");
            if(acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int responseCode = connection.getResponseCode();
            if(responseCode != HttpURLConnection.HTTP_OK)
            {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            // The MIME type is compared without its parameters, e.g. "; charset=utf-8".
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.evderel.mp3fullbass.nolemot.extra.UNACCEPTABLE_MIME_TYPES");
            if(unacceptableMimeTypes != null)
            {
                for(String unacceptableMimeType : unacceptableMimeTypes)
                {
                    if(unacceptableMimeType.equalsIgnoreCase(mimeType))
                    {
                        broadcastError(intent, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }

            // An unknown length (-1) is reported as 0, which shows no progress bar.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long progressTime = SystemClock.elapsedRealtime() - PROGRESS_INTERVAL;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while((count = in.read(buffer)) >= 0)
                {
                    if(isCancelled(fromUri, timestamp))
                    {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if(SystemClock.elapsedRealtime() - progressTime >= PROGRESS_INTERVAL)
                    {
                        progressTime = SystemClock.elapsedRealtime();
                        Intent progress = new Intent(intent);
                        progress.putExtra("com.evderel.mp3fullbass.nolemot.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.evderel.mp3fullbass.nolemot.extra.TOTAL_BYTES", totalBytes);
                        broadcast(progress, "PROGRESS");
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            if(cancelled)
            {
                // A partly written file is not kept.
                file.delete();
                broadcast(intent, "CANCELLED");
            }
            else
                broadcast(intent, "DOWNLOADED");
        }
        catch(IOException e)
        {
            file.delete();
            broadcastError(intent, e.toString());
        }
        finally
        {
            if(connection != null)
                connection.disconnect();
        }
    }
}
