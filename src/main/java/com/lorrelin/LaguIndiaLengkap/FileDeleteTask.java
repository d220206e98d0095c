package com.lorrelin.LaguIndiaLengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths given to execute off the main thread, then tells the callback whether all of
 * them are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteTaskCallback
    {
        void onComplete(boolean deleted);
    }

    private final DeleteTaskCallback callback;

    FileDeleteTask(DeleteTaskCallback callback)
    {
        this.callback = callback;
    }

    protected Boolean doInBackground(String... paths)
    {
        boolean gone = true;
        for(String path : paths)
        {
            File file = new File(path);
            // A path that is already gone counts as deleted; only a failed delete makes the result
            // false.
            if(file.exists() && !file.delete())
                gone = false;
        }
        return gone;
    }

    protected void onPostExecute(Boolean gone)
    {
        // Runs on the main thread, and only when the task was not cancelled.
        callback.onComplete(gone);
    }
}
