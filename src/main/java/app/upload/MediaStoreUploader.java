/*
 * Saves a shared image into the device's shared Images collection through MediaStore, under
 * DCIM/Tumbletail from Android 10 on. process calls insertImage, which checks the storage
 * permission on older versions and maps the extension to a MIME type. copyIntoMediaStore then
 * inserts a row and streams the cached file into it. A null result from insertImage becomes an
 * IOException with no message in process, while copy failures keep their own message.
 */
package app.upload;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.melberia.android.share.ShareHandler;
import org.melberia.android.tumbletail.StringResourceIds;

public class MediaStoreUploader extends ShareHandler {

    private Context context;

    public MediaStoreUploader(Context context) {
        this.context = context;
    }

    @Override
    public int getErrorMessageId() {
        return StringResourceIds.saveErrorMessage;
    }

    @Override
    public int getSuccessMessageId() {
        return StringResourceIds.saveSuccessMessage;
    }

    @Override
    public void process(UploadTask t) throws IOException {
        Uri uri = insertImage(t);
        if (uri == null) {
            throw new IOException();
        }
    }

    private Uri insertImage(UploadTask t) throws IOException {
        // Below Android 10, without the storage write permission the method returns null, which
        // process() turns into an IOException with no message.
        int status = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && status != PackageManager.PERMISSION_GRANTED) {
            //no permission
            return null;
        }
        // The display name is the task name plus the source extension, so "cat" and "gif" give
        // "cat.gif"; extensions other than jpg, jpeg, gif and png return null.
        String fname = t.name + "." + t.source.getExtension();

        String mimeType;
        String ext = t.source.getExtension();
        if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
            mimeType = "image/jpeg";
        } else if (ext.equalsIgnoreCase("gif")) {
            mimeType = "image/gif";
        } else if (ext.equalsIgnoreCase("png")) {
            mimeType = "image/png";
        } else {
            return null;
        }

        File src = t.source.getCachedFile();
        return copyIntoMediaStore(context, src, mimeType, fname);
    }

    private Uri copyIntoMediaStore(Context context, File src, String mimeType, String fname) throws IOException {
        String folder = Environment.DIRECTORY_DCIM + File.separator + "Tumbletail";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fname);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // RELATIVE_PATH exists only from Android 10, so on older versions the row is inserted
        // without a folder path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        }

        ContentResolver resolver = context.getContentResolver();

        Uri uri = null;
        OutputStream ostr = null;
        InputStream istr = null;

        try {
            // The insert creates the row and returns the Uri to write into; a null Uri means no
            // row was created.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            ostr = resolver.openOutputStream(uri);
            if (ostr == null) {
                throw new IOException("Failed to get output stream.");
            }

            istr = new FileInputStream(src);
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = istr.read(buffer)) != -1) {
                ostr.write(buffer, 0, len);
            }
            return uri;
        } catch (IOException e) {
            // uri is non-null only once insert succeeded, so an earlier failure has no row to
            // remove; the exception is rethrown after the delete.
            if (uri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(uri, null, null);
            }
            throw e;
        } finally {
            // Both streams are closed whether the copy succeeded or failed, the input stream
            // first.
            if (istr != null) {
                istr.close();
            }
            if (ostr != null) {
                ostr.close();
            }
        }
    }
}
