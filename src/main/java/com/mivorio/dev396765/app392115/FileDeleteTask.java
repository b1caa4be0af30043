/*
 * Deletes the file at a path on an AsyncTask worker thread. Reports whether it was removed to a
 * callback on the UI thread.
 */
package com.mivorio.dev396765.app392115;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete() gives false when nothing was removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
