package app.upload;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.melberia.android.share.ShareHandler;
import org.melberia.android.tumbletail.StringResourceIds;

import w0.i_2;
import w0.k_2;

public class DropboxUploader extends ShareHandler {
    private static DropboxUploader instance;
    private Context context;

    private DropboxUploader(Context context) {
        this.context = context;
    }

    /**
     * The first Context passed is kept for the life of the process; later calls ignore their
     * argument.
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
    public void process(UploadTask t) throws IOException, i_2 {
        File f = t.source.getCachedFile();
        uploadFile(f, t.name);
    }

    /**
     * The input stream is never closed here, and a null session from createSession() makes the
     * call chain throw NullPointerException before any upload starts.
     */
    private void uploadFile(File f, String fname) throws IOException, i_2 {
        FileInputStream inputStream = new FileInputStream(f);
        D0.a_2 client = createSession();
        client.a().b(fname).b(inputStream);
    }

    private String getAccessToken() {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString("DROPBOX_ACCESS_TOKEN", null);
    }

    private void saveAccessToken(String accessToken) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("DROPBOX_ACCESS_TOKEN", accessToken);
        edit.commit();
    }

    private void clearAccessToken() {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Returns null when no access token is stored, so callers must check for it; a new client is
     * built on every call rather than cached.
     */
    private D0.a_2 createSession() {
        String accessToken = getAccessToken();
        if (accessToken != null) {
            k_2 requestConfig = k_2.e("example-client")
                    .b(new y0.b_2(y0.b_2.f()))
                    .a();
            return new D0.a_2(requestConfig, accessToken);
        } else {
            return null;
        }
    }

    /**
     * Linked means only that a token is stored, not that the server still accepts it.
     */
    public boolean isLinked() {
        return createSession() != null;
    }

    public void startAuth(Context context) {
        x0.a_2.c(context, "YOUR_DROPBOX_APP_KEY");
    }

    /**
     * Stores the token only when authentication produced one; false means nothing was saved and
     * the link state is unchanged.
     */
    public boolean completeAuth() {
        String accessToken = x0.a_2.b();
        if (accessToken != null) {
            saveAccessToken(accessToken);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears every entry in the "prefs" file, not just the access token.
     */
    public void unlink() {
        clearAccessToken();
    }
}
