/*
 * Uploads a shared image to Google Drive through the Drive v2 REST API over OkHttp, into a
 * "Tumbletail" folder at the Drive root that is created when missing. process picks a MIME type
 * from the file suffix, uploadInFolder finds or creates the folder, and createFile creates the
 * file's metadata and then PUTs its bytes. Any error object Drive returns travels back up and
 * becomes an IOException. Every request gets a fresh OAuth token through addHeaders and getToken,
 * for the account name that onAccountPicked saved in default SharedPreferences. verifyAuthAsync
 * checks on a worker thread that a token can be fetched.
 */
package app.upload;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;

import java.io.File;
import java.io.IOException;

import org.melberia.android.share.ShareHandler;
import org.melberia.android.tumbletail.StringResourceIds;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveUploader extends ShareHandler {
    private Context context;
    private static GoogleDriveUploader instance;
    /**
     * One OkHttp client shared by all instances; calls run synchronously through execute(), so
     * process must run off the main thread.
     */
    static OkHttpClient client = new OkHttpClient();

    public GoogleDriveUploader(Context context) {
        this.context = context;
    }

    /**
     * Keeps the first caller's Context, though the public constructor still allows separate
     * instances.
     */
    public static GoogleDriveUploader getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleDriveUploader(context);
        }
        return instance;
    }

    @Override
    public int getErrorMessageId() {
        return StringResourceIds.driveErrorMessage;
    }

    @Override
    public int getSuccessMessageId() {
        return StringResourceIds.driveSuccessMessage;
    }

    @Override
    public void process(UploadTask t) throws IOException, JSONException {
        File f = t.source.getCachedFile();
        String fname = f.getName();
        // The suffix is the text after the last dot, so "cat.PNG" gives "PNG", which is matched
        // case-insensitively to image/png; a name with no dot yields the whole name, and any other
        // suffix leaves mimeType null.
        String[] parts = fname.split("\\.");
        String suffix = parts[parts.length - 1];
        String mimeType = null;
        if (suffix.equalsIgnoreCase("gif")) {
            mimeType = "image/gif";
        } else if (suffix.equalsIgnoreCase("png")) {
            mimeType = "image/png";
        } else if (suffix.equalsIgnoreCase("jpg") || suffix.equalsIgnoreCase("jpeg")) {
            mimeType = "image/jpeg";
        }
        JSONObject result = uploadInFolder(t.source.getCachedFile(), t.name, mimeType, "Tumbletail");
        // Drive answers a failure with an error object, which fails the share.
        if (getErrorCode(result) != 0) {
            throw new IOException(result.toString());
        }
    }

    private JSONObject findRootFolder(String name) throws IOException, JSONException {
        // %% escapes the percent sign for String.format, so name "Tumbletail" gives
        // title+%3d+%27Tumbletail%27, the URL-encoded form of title = 'Tumbletail'.
        String path = String.format("files?q=title+%%3d+%%27%s%%27", name);
        Request.Builder b = addHeaders(new Request.Builder().url("https://www.googleapis.com/drive/v2/" + path).get());
        String resp = client.newCall(b.build()).execute().body().string();

        JSONObject response = new JSONObject(resp);
        JSONArray items = response.getJSONArray("items");
        // The query matches any item with that title, folder or not; the first one with a root
        // parent is returned, a same-named item nested elsewhere is skipped, and null means none
        // is at the root.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONArray parents = item.getJSONArray("parents");
            for (int j = 0; j < parents.length(); j++) {
                JSONObject parent = parents.getJSONObject(j);
                boolean isRoot = parent.optBoolean("isRoot");
                if (isRoot) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * title is the new file's title; when the folder lookup or creation returned an error, that
     * error object is returned instead of uploading.
     */
    private JSONObject uploadInFolder(File f, String title, String mimeType, String rootFolder) throws IOException, JSONException {
        JSONObject result = null;
        String folderId = null;

        // If nothing at the root has the title, a folder is created under "root", Drive's alias
        // for the root folder; if the found or created object carries an error code, folderId
        // stays null and that error object is returned.
        JSONObject folder = findRootFolder(rootFolder);

        if (folder == null) {
            folder = createFolder("root", rootFolder);
        }
        if (getErrorCode(folder) == 0) {
            folderId = folder.getString("id");
        }

        if (folderId != null) {
            result = createFile(f, title, mimeType, folderId);
        } else {
            result = folder;
        }
        return result;
    }

    private JSONObject createFile(File f, String name, String mimeType, String parentId) throws IOException, JSONException {
        // Step one POSTs only metadata: the title is escaped through JSONObject.quote, while
        // mimeType and parentId are inserted as they are.
        String json = String.format("{\"title\" : %s,\"mimeType\" : \"%s\",\"parents\": [{\"kind\": \"drive#fileLink\",\"id\": \"%s\"}]}", JSONObject.quote(name), mimeType, parentId);
        Request.Builder b = addHeaders(new Request.Builder().url("https://www.googleapis.com/drive/v2/files")
                .post(RequestBody.create(MediaType.parse("application/json"), json)));
        String resp = client.newCall(b.build()).execute().body().string();
        JSONObject uploadResp = new JSONObject(resp);
        if (getErrorCode(uploadResp) == 0) {
            String resourceId = uploadResp.getString("id");
            // Step two PUTs the file bytes to the upload endpoint for the new id with
            // uploadType=media, and its response replaces step one's; if step one returned an
            // error, that object is returned without uploading.
            b = addHeaders(new Request.Builder().url("https://www.googleapis.com/upload/drive/v2/files/" + resourceId + "?uploadType=media")
                    .put(RequestBody.create(MediaType.parse(mimeType), f)));
            resp = client.newCall(b.build()).execute().body().string();
            uploadResp = new JSONObject(resp);
        }

        return uploadResp;
    }

    private JSONObject createFolder(String parent, String name) throws IOException, JSONException {
        // Creates a folder by giving it the Drive folder MIME type; name and parent go into the
        // JSON text unescaped, and the parsed response is returned whether it is an error or not.
        String json = String.format("{\"title\": \"%s\", \"parents\": [{\"id\":\"%s\"}], \"mimeType\": \"application/vnd.google-apps.folder\"}", name, parent);
        Request.Builder b = addHeaders(new Request.Builder().url("https://www.googleapis.com/drive/v2/files")
                .post(RequestBody.create(MediaType.parse("application/json"), json)));
        String resp = client.newCall(b.build()).execute().body().string();
        return new JSONObject(resp);
    }

    protected Request.Builder addHeaders(Request.Builder b) {
        // Each call fetches a token, so every request runs the blocking GoogleAuthUtil.getToken; a
        // null token yields the header value "Bearer null".
        return b.header("Authorization", getAuthorization()).header("User-Agent", getUserAgent());
    }

    protected String getAuthorization() {
        return "Bearer " + getToken();
    }

    private String getAccountName() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String accountName = pref.getString("GoogleAccountName", null);
        return accountName;
    }

    private void saveAccountName(String accountName) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("GoogleAccountName", accountName)
                .apply();
    }

    /**
     * 0 means no error: {"error":{"code":401}} gives 401, while a null object, a missing "error"
     * key or an error without an int code all give 0.
     */
    protected int getErrorCode(JSONObject json) {
        int code = 0;
        if (json != null && json.has("error")) {
            try {
                JSONObject errNode = json.getJSONObject("error");
                code = errNode.getInt("code");
            } catch (Exception e) {
            }
        }
        return code;
    }

    public String getToken() {
        String token = null;
        try {
            String accountName = getAccountName();
            String scope = "oauth2:https://www.googleapis.com/auth/drive.file https://www.googleapis.com/auth/userinfo.email";
            // GoogleAuthUtil.getToken blocks on the network, so this must not run on the main
            // thread.
            token = GoogleAuthUtil.getToken(context, accountName, scope);
        } catch (UserRecoverableAuthException userAuthEx) {
            // The recoverable case is rethrown unchecked so verifyAuthAsync can pass it to its
            // callback; any other failure is printed and null is returned.
            throw sneakyThrow(userAuthEx);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    public Intent createAccountPickerIntent() {
        // Offers only accounts of type "com.google" and always shows the picker, even when there
        // is a single account.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                new String[] { "com.google" }, true, null, null, null, null);
        return intent;
    }

    protected String getUserAgent() {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        // "0" stays as the version when the package lookup fails, giving packageName/0.
        String version = "0";
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            version = info.versionName;
        } catch (Exception e) {
        }

        StringBuilder userAgent = new StringBuilder();
        userAgent.append(packageName)
                .append("/")
                .append(version);
        return userAgent.toString();
    }

    public boolean isSignedIn() {
        return getAccountName() != null;
    }

    public void onAccountPicked(Intent data) {
        // A null Intent stores null, which removes the key and leaves isSignedIn false.
        String accountName = null;
        if (data != null) {
            accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        }
        saveAccountName(accountName);
    }

    public void clearAccount() {
        saveAccountName(null);
    }

    public void verifyAuthAsync(final AuthCallback callback) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, usually the main thread, and the callback runs there.
        final Handler handler = new Handler();
        final Thread t = new Thread() {
            @Override
            public void run() {
                boolean success = false;
                UserRecoverableAuthException auth = null;
                try {
                    success = getToken() != null;
                } catch (Exception e) {
                    // getToken() rethrows UserRecoverableAuthException without declaring it
                    if (e instanceof UserRecoverableAuthException) {
                        auth = (UserRecoverableAuthException) e;
                    }
                    e.printStackTrace();
                }

                final UserRecoverableAuthException fauth = auth;
                final boolean fSuccess = success;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAuthChecked(fauth, fSuccess);
                    }
                });
            }
        };
        t.start();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no throws clause is required;
        // erasure makes the cast a no-op and the checked exception propagates unchanged, and the
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    public interface AuthCallback {
        /**
         * resolutionException is non-null only when getToken threw UserRecoverableAuthException;
         * result is true only when a token came back.
         */
        public void onAuthChecked(UserRecoverableAuthException resolutionException, boolean result);
    }
}
