package com.cyleVan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        boolean success = true;
        for (final String path : paths)
        {
            final File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists())
            {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        callback.onDeleteResult(success);
    }
}
