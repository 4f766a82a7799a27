package app.tumblr.timeline;

import W3.o_2;
import W3.r_2;
import W3.u_2;
import W3.x_2;
import W3.z_2;

import app.core.ApiConfig;
import app.core.ApiException;
import app.core.DiskCache;
import app.core.EventBus;
import app.core.Pair;
import app.core.StringPair;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point for Tumblr calls. loginWithXAuth, executeRequest and the calls built on them
 * block, so they must run off the main thread. The Async variants and the thread-based methods
 * report back through a Handler created on the calling thread, which therefore needs a Looper,
 * usually the main one.
 */
public abstract class TumblrApi {
    private static String consumerKey;
    private static String consumerSecret;

    /**
     * One client shared by every request in this class.
     */
    static u_2 httpClient = new u_2();
    /**
     * Set by getAuthorizationUrl and read by exchangeVerifier. A second authorization request
     * replaces them, so only one browser login can be in progress at a time.
     */
    static m4.a_2 consumer;
    static m4.b_2 provider;

    public interface TokenCallback {
        public void onToken(ApiConfig accessToken);
    }

    public interface BlogCallback {
        public void onBlog(Blog blog, Exception e);
    }

    public interface UserCallback {
        public void onUser(AccountBase user, Exception e);
    }

    /**
     * Receives null on success; used by calls that return no data.
     */
    public interface ErrorCallback {
        public void onError(Exception e);
    }

    public interface LoginCallback {
        public void onResult(String authUrl, Exception e);
    }

    public interface LoginCallback2 {
        public void onLogin(ApiConfig token, Exception e);
    }

    /**
     * Must run before any other call. The key and secret feed every login and signed request, and
     * the database and disk cache are set up here.
     */
    public static void configure(String consumerKey, String consumerSecret, String rootDir, Context context) {
        TumblrApi.consumerKey = consumerKey;
        TumblrApi.consumerSecret = consumerSecret;

        TumblrDatabase.init(context);
        DiskCache.init(rootDir);
    }

    public static String getConsumerKey() {
        return consumerKey;
    }

    public static void addAccount(Context context, Account account) {
        TumblrDatabase.saveAccount(context, account);
    }

    /**
     * Matches by name only.
     */
    public static boolean hasAccount(Context context, Account account) {
        return getAccount(context, account.name) != null;
    }

    public static Account getAccount(Context context, String name) {
        return TumblrDatabase.getAccount(context, name);
    }

    public static void removeAccount(Context context, Account account) {
        TumblrDatabase.deleteAccount(context, account.name);
    }

    public static ArrayList getAccounts(Context context) {
        return TumblrDatabase.getAccounts(context);
    }

    /**
     * Falls back to the first stored account when the saved name is missing or no longer stored;
     * that fallback is not written back. Returns null only when no accounts are stored.
     */
    public static Account getCurrentAccount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Account acc = null;
        String name = prefs.getString("TumblrCurrentAccount", "");
        acc = getAccount(context, name);

        // There is no current account. If an account is in the database, use that...
        if (acc == null) {
            ArrayList<Account> accts = getAccounts(context);
            if (accts.size() > 0) {
                acc = accts.get(0);
            }
        }
        return acc;
    }

    public static void setCurrentAccount(Context context, Account acc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TumblrCurrentAccount", acc.name);
        // commit() writes synchronously, so listeners of the notification below already read the
        // new name.
        editor.commit();
        EventBus.getInstance().dispatch("TumblrAcctountChangedNotification", null, new Bundle());
    }

    private static String getAuthorizationUrl() throws T3.a_2, T3.c_2, T3.e_2 {
        m4.a_2 consumer = new m4.a_2(consumerKey, consumerSecret);
        m4.b_2 provider = new m4.b_2("https://www.tumblr.com/oauth/request_token",
                "https://www.tumblr.com/oauth/access_token", "https://www.tumblr.com/oauth/authorize");
        provider.j(true);

        // Kept so exchangeVerifier finishes the exchange with the same consumer and provider that
        // produced this URL.
        TumblrApi.consumer = consumer;
        TumblrApi.provider = provider;

        String authUrl = provider.f(consumer, "tumbletail://callback.example");

        return authUrl;
    }

    /**
     * The callback runs on the thread that called this method, with error null on success.
     */
    public static void requestAuthorizationUrlAsync(final LoginCallback callback) {
        final Handler handler = new Handler();

        Thread thread = new Thread() {
            @Override
            public void run() {
                String authUrl = null;
                Exception error = null;
                try {
                    authUrl = getAuthorizationUrl();
                } catch (Exception e) {
                    error = e;
                }
                final String authUrl2 = authUrl;
                final Exception error2 = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(authUrl2, error2);
                    }
                });

            }
        };

        thread.start();

    }

    /**
     * Returns null on any failure, including when no authorization URL was requested first. The
     * exception is only printed, so callers get no detail.
     */
    private static ApiConfig exchangeVerifier(String verifier) {
        S3.a_2 consumer = TumblrApi.consumer;
        S3.b_2 provider = TumblrApi.provider;

        try {
            provider.e(consumer, verifier);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        String token1 = consumer.v();
        String token2 = consumer.u();

        // Both values are needed to build a usable config.
        if (token1 == null || token2 == null) {
            return null;
        }

        return new ApiConfig(token1, token2);
    }

    /**
     * Call only after requestAuthorizationUrlAsync has delivered a URL. The callback gets null on
     * any failure.
     */
    public static void requestAccessToken(final String verifier, final TokenCallback callback) {
        final Handler handler = new Handler();
        Thread thread = new Thread() {
            @Override
            public void run() {
                final ApiConfig token = exchangeVerifier(verifier);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onToken(token);
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Blocking login with username and password, without a browser. Reads the token and secret
     * from a form-encoded reply, e.g. oauth_token=abc&oauth_token_secret=def.
     */
    public static ApiConfig loginWithXAuth(String login, String password) throws T3.a_2, T3.c_2, T3.d_2, ApiException, IOException {
        u_2 httpClient = getHttpClient();

        // A fresh consumer, so this login leaves the static consumer and provider of the browser
        // flow untouched.
        S3.a_2 consumer = new m4.a_2(consumerKey, consumerSecret);

        o_2 body = new o_2.a_2()
                .a("x_auth_username", login)
                .a("x_auth_password", password)
                .a("x_auth_mode", "client_auth")
                .b();

        x_2 request = new x_2.a_2()
                .k("https://www.tumblr.com/oauth/access_token")
                .g(body)
                .b();

        request = (x_2) consumer.j(request).c();

        z_2 response = httpClient.u(request).a();

        String responseBody = response.a().O();
        String[] fields = TextUtils.split(responseBody, "&");
        String token = null;
        String secret = null;
        // Fields that are not exactly one key=value pair, such as one without '=', are ignored.
        // Values are used as they appear.
        for (String field : fields) {
            String[] parts = TextUtils.split(field, "=");
            if (parts.length == 2) {
                if (parts[0].equals("oauth_token")) {
                    token = parts[1];
                } else if (parts[0].equals("oauth_token_secret")) {
                    secret = parts[1];
                }
            }
        }

        // Both token and secret are required. A non-empty reply without them becomes the error
        // text with code -1.
        if (token != null && secret != null) {
            return new ApiConfig(token, secret);
        } else {
            if (responseBody.length() > 0) {
                throw new ApiException(-1, responseBody);
            } else {
                throw new ApiException(response.m(), response.F());
            }
        }
    }

    /**
     * The error is kept on the task because doInBackground runs on a pool thread and onPostExecute
     * on the main thread. args are login, then password. The callback gets a null token whenever
     * error is set.
     */
    private static class LoginTask extends AsyncTask<String, Object, ApiConfig> {
        private LoginCallback2 callback;
        private Exception error;

        public LoginTask(LoginCallback2 callback) {
            super();
            this.callback = callback;
        }

        protected ApiConfig doInBackground(String... args) {
            ApiConfig token = null;

            try {
                token = loginWithXAuth(args[0], args[1]);
            } catch (Exception e) {
                this.error = e;
            }

            return token;
        }

        protected void onPostExecute(ApiConfig token) {
            this.callback.onLogin(token, this.error);
        }
    }

    public static void loginAsync(final String login, final String password, LoginCallback2 callback) {
        new LoginTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, login, password);
    }

    /**
     * Share text comes from one field chosen by post type; unknown types give empty text.
     */
    public static Intent createShareIntent(Context context, Post post) {
        String text = null;

        if (post.getType().equals("photo")) {
            text = post.getStringField("caption");
        } else if (post.getType().equals("text")) {
            text = post.getStringField("title");
        } else if (post.getType().equals("quote")) {
            text = post.getStringField("text");
        } else if (post.getType().equals("link")) {
            text = post.getStringField("title");
        } else if (post.getType().equals("chat")) {
            text = post.getStringField("body");
        } else if (post.getType().equals("audio") || post.getType().equals("video")) {
            text = post.getStringField("caption");
        } else if (post.getType().equals("answer")) {
            text = post.getStringField("question");
        }

        if (text == null || text.isEmpty()) {
            text = "";
        }

        text = Post.stripHtml(text);
        text = Post.stripNewlines(text);
        // The limit counts the text after stripHtml and stripNewlines. A 100-character caption
        // becomes its first 80 characters plus "...", 83 in all.
        if (text.length() > 80) {
            text = text.substring(0, 80) + "...";
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text + " " + post.getStringField("post_url") + " via http://share.example");
        // Wrapped in a chooser with no title, so the user picks the target app each time.
        intent = Intent.createChooser(intent, null);
        return intent;
    }

    public static u_2 getHttpClient() {
        return httpClient;
    }

    /**
     * Blocking. params must hold StringPair values; null means none. A null token sends the
     * request unsigned. Checked exceptions escape undeclared through sneakyThrow, so callers
     * should catch Exception.
     */
    public static JSONObject executeRequest(String method, String requestUrl, List params, ApiConfig token) {
        try {
            if (params == null) {
                params = new ArrayList();
            }

            u_2 httpClient = getHttpClient();
            x_2 request = null;

            // Any method other than "POST" takes the query-string branch below.
            if (method.equals("POST")) {
                o_2.a_2 formBuilder = new o_2.a_2();
                for (Object p : params) {
                    StringPair stringPair = (StringPair) p;
                    formBuilder.a((String) ((Pair) stringPair).getFirst(), (String) ((Pair) stringPair).getSecond());
                }

                request = new x_2.a_2()
                        .k(requestUrl)
                        .g(formBuilder.b())
                        .b();

            } else {
                // Only the scheme, host and path of requestUrl are used. A port, query or fragment
                // in it is dropped, so parameters must come through params.
                URI uri = new URI(requestUrl);

                String path = uri.getPath();
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }

                r_2.a_2 urlBuilder = new r_2.a_2()
                        .s(uri.getScheme())
                        .h(uri.getHost())
                        .a(path);

                // GET parameters go into the query string
                for (Object p : params) {
                    StringPair stringPair = (StringPair) p;
                    urlBuilder.c((String) ((Pair) stringPair).getFirst(), (String) ((Pair) stringPair).getSecond());
                }

                request = new x_2.a_2().j(urlBuilder.d()).c().b();
            }

            if (token != null) {
                request = (x_2) token.newSignedRequest(consumerKey, consumerSecret).j(request).c();
            }

            z_2 response = null;
            response = httpClient.u(request).a();

            String responseBody = response.a().O();

            // Integer division keeps only the hundreds digit: 201 / 100 = 2 passes, while 404 /
            // 100 = 4 throws with the body as message and code -1.
            if (response.m() / 100 != 2) {
                throw new ApiException(-1, responseBody);
            }

            // A passing reply must still be JSON with a meta object whose status is 2xx. Otherwise
            // a JSONException or the ApiException built from meta is thrown.
            JSONObject data = new JSONObject(responseBody);
            JSONObject meta = data.getJSONObject("meta");
            ApiException error = new ApiException(meta);

            if (error.status / 100 != 2) {
                throw error;
            }

            return data;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns; the return type only lets callers write throw sneakyThrow(t). T is
        // inferred as RuntimeException and the cast is erased, so the original throwable is
        // rethrown unchanged.
        throw (T) thrown;
    }

    /**
     * Reports through ErrorCallback with null on success.
     */
    private static class LikeTask extends AsyncTask<Void, Object, Void> {
        private Post post;
        private boolean liked;
        private ApiConfig token;
        private Exception error;
        private ErrorCallback callback;

        public LikeTask(Post post, boolean liked, ApiConfig token, ErrorCallback callback) {
            super();
            this.post = post;
            this.liked = liked;
            this.token = token;
            this.callback = callback;
        }

        protected Void doInBackground(Void... voids) {
            try {
                setPostLiked(this.post, this.liked, this.token);
            } catch (Exception e) {
                this.error = e;
            }
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            this.callback.onError(error);
        }
    }

    public static void setPostLikedAsync(Post post, boolean liked, ApiConfig token, ErrorCallback callback) {
        new LikeTask(post, liked, token, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Blocking. Both id and reblog_key of the post are sent.
     */
    public static void setPostLiked(Post post, boolean liked, ApiConfig token) {
        List<StringPair> params = new ArrayList<StringPair>();
        params.add(new StringPair("id", Long.toString(post.postId)));
        params.add(new StringPair("reblog_key", post.reblogKey));

        String url = liked ? "https://api.tumblr.com/v2/user/like" : "https://api.tumblr.com/v2/user/unlike";

        executeRequest("POST", url, params, token);
    }

    private static class ReblogTask extends AsyncTask<Void, Object, Void> {
        private Post post;
        private String comment;
        private String tags;
        private String state;
        private boolean tweet;
        private String blogName;
        private ApiConfig token;
        private Exception error;
        private ErrorCallback callback;

        public ReblogTask(Post post, String comment, String tags, String state, boolean tweet, String blogName, ApiConfig token, ErrorCallback callback) {
            super();
            this.post = post;
            this.comment = comment;
            this.tags = tags;
            this.state = state;
            this.tweet = tweet;
            this.blogName = blogName;
            this.token = token;
            this.callback = callback;
        }

        protected Void doInBackground(Void... voids) {
            try {
                reblogPost(this.post, this.comment, this.tags, this.state, this.tweet, this.blogName, this.token);
            } catch (Exception e) {
                this.error = e;
            }
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            this.callback.onError(error);
        }
    }

    public static void reblogPostAsync(Post post, String comment, String tags, String state, boolean tweet,
                                       String blogName, ApiConfig token, ErrorCallback callback) {
        new ReblogTask(post, comment, tags, state, tweet, blogName, token, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Optional fields are sent only when non-null; an empty string is still sent. tweet true adds
     * no parameter.
     */
    public static void reblogPost(Post post, String comment, String tags, String state, boolean tweet, String blogName, ApiConfig token) {
        List<StringPair> params = new ArrayList<StringPair>();
        params.add(new StringPair("id", Long.toString(post.postId)));
        params.add(new StringPair("reblog_key", post.reblogKey));

        if (comment != null) {
            params.add(new StringPair("comment", comment));
        }
        if (tags != null) {
            params.add(new StringPair("tags", tags));
        }
        if (state != null) {
            params.add(new StringPair("state", state));
        }
        if (!tweet) {
            params.add(new StringPair("tweet", "off"));
        }

        // blogName goes into the path as given.
        executeRequest("POST", "https://api.tumblr.com/v2/blog/" + blogName + "/post/reblog", params, token);
    }

    /**
     * Throws JSONException when the reply lacks response.user.
     */
    public static AccountBase getUserInfo(ApiConfig token) throws JSONException {
        JSONObject response = executeRequest("GET", "https://api.tumblr.com/v2/user/info", null, token);

        JSONObject json = response.getJSONObject("response").getJSONObject("user");
        return new AccountBase(json);
    }

    private static class UserInfoTask extends AsyncTask<ApiConfig, Object, AccountBase> {
        private UserCallback callback;
        private Exception error;

        public UserInfoTask(UserCallback callback) {
            super();
            this.callback = callback;
        }

        protected AccountBase doInBackground(ApiConfig... configs) {
            AccountBase user = null;
            try {
                user = getUserInfo(configs[0]);
            } catch (Exception e) {
                this.error = e;
            }
            return user;
        }

        protected void onPostExecute(AccountBase account) {
            callback.onUser(account, error);
        }
    }

    public static void fetchUserInfo(ApiConfig token, UserCallback callback) {
        new UserInfoTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);

    }

    /**
     * api_key is sent whether or not token is null.
     */
    public static Blog getBlogInfo(ApiConfig token, String baseHostname) throws JSONException {
        List<StringPair> params = new ArrayList<StringPair>();
        params.add(new StringPair("api_key", consumerKey));
        JSONObject response = executeRequest("GET", "https://api.tumblr.com/v2/blog/" + baseHostname + "/info",
                params, token);

        JSONObject json = response.getJSONObject("response").getJSONObject("blog");
        return new Blog(json);
    }

    private static class BlogInfoTask extends AsyncTask<ApiConfig, Object, Blog> {
        private BlogCallback callback;
        private String blogName;
        private Exception error;

        public BlogInfoTask(BlogCallback callback, String blogName) {
            super();
            this.callback = callback;
            this.blogName = blogName;
        }

        protected Blog doInBackground(ApiConfig... configs) {
            Blog blog = null;
            try {
                blog = getBlogInfo(configs[0], this.blogName);
            } catch (Exception e) {
                this.error = e;
            }
            return blog;
        }

        protected void onPostExecute(Blog blog) {
            callback.onBlog(blog, error);
        }
    }

    public static void fetchBlogInfo(ApiConfig token, String blogName, BlogCallback callback) {
        new BlogInfoTask(callback, blogName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
    }

    /**
     * Runs on a new thread. The callback gets null on success, on the thread that called this.
     */
    public static void setFollowing(final String blogUrl, final boolean following, final ApiConfig token, final ErrorCallback callback) {
        final Handler handler = new Handler();
        Thread thread = new Thread() {
            @Override
            public void run() {
                Exception e = null;
                try {
                    List<StringPair> params = new ArrayList<StringPair>();
                    params.add(new StringPair("url", blogUrl));
                    String url = "https://api.tumblr.com/v2/user/" + (following ? "follow" : "unfollow");
                    executeRequest("POST", url, params, token);
                } catch (Exception e2) {
                    e = e2;
                }

                final Exception error = e;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        };

        thread.start();
    }

    /**
     * Runs on a new thread. postId is sent as a decimal string, and the callback gets null on
     * success, on the calling thread.
     */
    public static void deletePost(final String blogUrl, final long postId, final ApiConfig token, final ErrorCallback callback) {
        final Handler handler = new Handler();
        Thread thread = new Thread() {
            @Override
            public void run() {
                Exception e = null;
                try {
                    List<StringPair> params = new ArrayList<StringPair>();
                    params.add(new StringPair("id", postId + ""));
                    String url = "https://api.tumblr.com/v2/blog/" + blogUrl + "/post/delete";
                    executeRequest("POST", url, params, token);
                } catch (Exception e2) {
                    e = e2;
                }

                final Exception error = e;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        };

        thread.start();
    }
}
