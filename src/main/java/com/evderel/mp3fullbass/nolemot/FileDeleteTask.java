package com.evderel.mp3fullbass.nolemot;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files on a background thread and tells the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        /**
         * success is true when every file was deleted.
         */
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for(String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onDeleteResult(success);
    }
}
