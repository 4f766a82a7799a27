/*
 * Main-thread step of a share: if the source image is not yet on disk it starts a load with a
 * ShareLoadListener that later calls doShare, otherwise it calls doShare at once. Its fields are
 * package-visible so the listener can reach the service, job and uploader.
 */
package org.melberia.android.share;

import app.upload.UploadTask;

class ShareTask implements Runnable {
    final ShareHandler handler;
    final BackgroundShareService service;
    final UploadTask task;

    ShareTask(BackgroundShareService service, UploadTask job, ShareHandler handler) {
        this.service = service;
        this.task = job;
        this.handler = handler;
    }

    public void run() {
        if (!this.task.source.isCached()) {
            this.task.source.load(new ShareLoadListener(this));
        } else {
            this.service.doShare(this.task, this.handler);
        }
    }
}
