/*
 * Resumes a pending share once its image load finishes: when the loaded image has the task's URL
 * it calls doShare, which checks the cache itself, so the error argument is not consulted here.
 */
package org.melberia.android.share;

import org.melberia.android.common.RemoteImage;

class ShareLoadListener implements RemoteImage.LoadListener {
    final ShareTask shareTask;

    public void onResult(RemoteImage image, Exception error) {
        if (image.equals(this.shareTask.task.source)) {
            this.shareTask.service.doShare(this.shareTask.task, this.shareTask.handler);
        }
    }

    ShareLoadListener(ShareTask shareTask) {
        this.shareTask = shareTask;
    }
}
