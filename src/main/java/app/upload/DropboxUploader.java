/*
 * Uploads a shared image's cached file to Dropbox and keeps the OAuth token that authorizes it in
 * the private "prefs" SharedPreferences file. completeAuth saves the token once the sign-in flow
 * begun by startAuth has come back, and unlink wipes it. createSession reads the token and builds
 * a client for each upload and each isLinked check, so uploads need a saved token.
 */
package app.upload;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.melberia.android.share.ShareHandler;
import org.melberia.android.tumbletail.StringResourceIds;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxUploader extends ShareHandler {
    private static DropboxUploader instance;
    private Context context;

    private DropboxUploader(Context context) {
        this.context = context;
    }

    /**
     * The first caller's Context is kept for the life of the process; later calls return the same
     * instance and ignore their argument.
     */
    public static DropboxUploader getInstance(Context context) {
        if (instance == null) {
            instance = new DropboxUploader(context);
        }
        return instance;
    }

    @Override
    public int getErrorMessageId() {
        return StringResourceIds.dropboxErrorMessage;
    }

    @Override
    public int getSuccessMessageId() {
        return StringResourceIds.dropboxSuccessMessage;
    }

    @Override
    public void process(UploadTask t) throws IOException, DbxException {
        File f = t.source.getCachedFile();
        uploadFile(f, t.name);
    }

    /**
     * A null session from createSession() makes the call chain throw NullPointerException before
     * any upload starts.
     */
    private void uploadFile(File f, String fname) throws IOException, DbxException {
        // The stream is opened before the client is built, so a missing file fails with an
        // IOException before the token is read; try-with-resources closes the stream in every
        // case.
        try (FileInputStream inputStream = new FileInputStream(f)) {
            DbxClientV2 client = createSession();
            // fname is passed to uploadBuilder as the Dropbox destination path.
            client.files().uploadBuilder(fname).uploadAndFinish(inputStream);
        }
    }

    private String getAccessToken() {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString("DROPBOX_ACCESS_TOKEN", null);
    }

    private void saveAccessToken(String accessToken) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("DROPBOX_ACCESS_TOKEN", accessToken);
        // commit() writes synchronously, so the token is stored before completeAuth returns true.
        edit.commit();
    }

    private void clearAccessToken() {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // clear() removes every key in the "prefs" file, not only the Dropbox token.
        edit.clear();
        edit.commit();
    }

    /**
     * Returns null when no token is saved; otherwise a new OkHttp-backed client is built on each
     * call, and none is cached.
     */
    private DbxClientV2 createSession() {
        String accessToken = getAccessToken();
        if (accessToken != null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("example-client")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            return new DbxClientV2(requestConfig, accessToken);
        } else {
            return null;
        }
    }

    public boolean isLinked() {
        return createSession() != null;
    }

    public void startAuth(Context context) {
        Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
    }

    /**
     * Call after the flow started by startAuth returns to the app; when Auth.getOAuth2Token()
     * gives null, nothing is saved and false is returned.
     */
    public boolean completeAuth() {
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            saveAccessToken(accessToken);
            return true;
        } else {
            return false;
        }
    }

    public void unlink() {
        clearAccessToken();
    }
}
