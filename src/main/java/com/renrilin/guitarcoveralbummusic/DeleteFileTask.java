package com.renrilin.guitarcoveralbummusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute in the background and reports on the main thread.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface Listener {
        void onFinished(boolean deleted);
    }

    private final Listener listener;

    DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onFinished(deleted);
    }
}
