/*
 * Base for upload destinations: execute runs process on AsyncTask's thread pool so several uploads
 * can run at once, catches any exception, and calls the listener back on the main thread with it,
 * null meaning success. Subclasses supply the upload and the message resource ids shown to the
 * user.
 */
package org.melberia.android.share;

import android.os.AsyncTask;

import app.upload.UploadTask;

import java.io.IOException;

import org.json.JSONException;

import com.dropbox.core.DbxException;

public abstract class ShareHandler {
    public interface ShareListener {
        void onComplete(Exception exception);
    }

    private class ExecuteTask extends AsyncTask {
        private Exception error;
        private UploadTask job;
        private ShareListener listener;

        public ExecuteTask(UploadTask job, ShareListener listener) {
            this.job = job;
            this.listener = listener;
        }

        /**
         * Any exception from process is kept instead of thrown so onPostExecute can report it.
         */
        protected Void runJob(Void... none) {
            try {
                ShareHandler.this.process(this.job);
            } catch (Exception e) {
                this.error = e;
            }
            return null;
        }

        protected void deliverResult(Void result) {
            this.listener.onComplete(this.error);
        }

        /**
         * The raw AsyncTask overrides forward to typed helpers; the Void casts hold because
         * execute passes an empty Void array and runJob returns null.
         */
        protected Object doInBackground(Object[] objArr) {
            return runJob((Void[]) objArr);
        }

        protected void onPostExecute(Object obj) {
            deliverResult((Void) obj);
        }
    }

    public void execute(UploadTask job, ShareListener listener) {
        new ExecuteTask(job, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public abstract int getErrorMessageId();

    public abstract int getSuccessMessageId();

    public abstract void process(UploadTask uploadTask) throws IOException, JSONException, DbxException;
}
