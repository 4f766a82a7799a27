/*
 * Shares one remote image in the background. startShare packs the image and upload details into an
 * intent; onHandleIntent rebuilds them into an UploadTask, picks an uploader by service id and
 * posts a ShareTask to the main-thread handler. ShareTask downloads the image if needed and calls
 * doShare, which uploads it and reports the outcome with a toast.
 */
package org.melberia.android.share;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import app.upload.DropboxUploader;
import app.upload.GoogleDriveUploader;
import app.upload.MediaStoreUploader;
import app.upload.UploadTask;

import org.melberia.android.common.RemoteImage;

public class BackgroundShareService extends IntentService {
    /**
     * Created with the service object, which Android builds on the main thread, so posted tasks
     * and toasts run there rather than on the IntentService worker.
     */
    private Handler handler = new Handler();

    /**
     * Extra names must match those read in onHandleIntent; the source travels as its url and
     * referer strings, not as a parcelable.
     */
    public static void startShare(Activity activity, int serviceId, RemoteImage source, String tags, String description, String destination, String otherInfo) {
        Intent shareIntent = new Intent(activity, BackgroundShareService.class);
        shareIntent.putExtra("service_id", serviceId);
        shareIntent.putExtra("image_url", source.url);
        shareIntent.putExtra("image_referer", source.referer);
        shareIntent.putExtra("destination", destination);
        shareIntent.putExtra("description",description);
        shareIntent.putExtra("tags", tags);
        shareIntent.putExtra("otherInfo", otherInfo);
        activity.startService(shareIntent);
    }

    /**
     * Runs on the main thread, from ShareTask or from the image load listener; the upload itself
     * runs in a background task started by the uploader's execute, whose callback shows the
     * success or error toast.
     */
    final void doShare(UploadTask job, ShareHandler uploader) {
        // If the download failed, the destination's error message is shown.
        if (!job.source.isCached()) {
            Toast.makeText(getApplicationContext(), uploader.getErrorMessageId(), Toast.LENGTH_SHORT).show();
            return;
        }
        final Context appContext = getApplicationContext();
        try {
            uploader.execute(job, new ShareHandler.ShareListener() {
                public void onComplete(Exception error) {
                    Toast.makeText(appContext, error != null ? uploader.getErrorMessageId() : uploader.getSuccessMessageId(), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Only failures in starting the task land here; upload failures arrive through
            // onComplete.
            Toast.makeText(appContext, uploader.getErrorMessageId(), Toast.LENGTH_SHORT).show();
        }
    }

    public BackgroundShareService() {
        super("BackgroundShareService");
    }

    /**
     * Runs on the IntentService worker thread. Service id 1 selects Dropbox, 2 Google Drive, and
     * any other value, including a missing extra read as 0, the media store uploader.
     */
    protected void onHandleIntent(Intent intent) {
        ShareHandler uploader;
        final Context appContext = getApplicationContext();
        UploadTask job = new UploadTask();
        job.source = new RemoteImage(intent.getStringExtra("image_url"));
        job.source.referer = intent.getStringExtra("image_referer");
        job.name = intent.getStringExtra("destination");
        job.description = intent.getStringExtra("description");
        job.tag = intent.getStringExtra("tags");
        job.uploadId = intent.getStringExtra("otherInfo");
        switch (intent.getIntExtra("service_id", 0)) {
            case 1:
                uploader = DropboxUploader.getInstance(appContext);
                break;
            case 2:
                uploader = GoogleDriveUploader.getInstance(appContext);
                break;
            default:
                uploader = new MediaStoreUploader(appContext);
                break;
        }
        // A null uploader drops the request without any message.
        if (uploader != null) {
            this.handler.post(new ShareTask(this, job, uploader));
        }
    }
}
