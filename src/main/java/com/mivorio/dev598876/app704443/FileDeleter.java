/*
 * Runs File.delete on the first path passed to execute in the background, then hands its boolean
 * to the callback in onPostExecute; a missing file and a failed delete both report false.
 */
package com.mivorio.dev598876.app704443;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at a path off the main thread and tells the callback, on the main thread,
 * whether it was deleted.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
