/*
 * Static entry point for the Tumblr HTTP API and for stored accounts. configure must run first: it
 * stores the consumer key and secret that every signed request uses, and initialises the database
 * and disk cache. Login takes one of two routes. In three-legged OAuth, getAuthorizationUrl keeps
 * its consumer and provider in static fields that exchangeVerifier later reads, so
 * requestAccessToken depends on an earlier requestAuthorizationUrlAsync. In xAuth, a username and
 * password are exchanged directly. API calls go through executeRequest, which signs with the
 * account token, checks both HTTP and JSON status, and rethrows failures unchecked. Async variants
 * run the blocking call off the caller's thread and report back on it.
 */
package app.tumblr.timeline;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;
import se.akerfeldt.okhttp.signpost.OkHttpOAuthProvider;

import app.core.ApiConfig;
import app.core.ApiException;
import app.core.DiskCache;
import app.core.EventBus;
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

public abstract class TumblrApi {
    private static String consumerKey;
    private static String consumerSecret;

    /**
     * One shared client serves the OAuth provider, the xAuth login and executeRequest.
     */
    static OkHttpClient httpClient = new OkHttpClient();
    /**
     * consumer and provider hold the pair from the latest getAuthorizationUrl. The consumer
     * carries the request token that exchangeVerifier needs, so each new authorization attempt
     * replaces the pair.
     */
    static OkHttpOAuthConsumer consumer;
    static OkHttpOAuthProvider provider;

    public interface TokenCallback {
        public void onToken(ApiConfig accessToken);
    }

    public interface BlogCallback {
        public void onBlog(Blog blog, Exception e);
    }

    public interface UserCallback {
        public void onUser(AccountBase user, Exception e);
    }

    public interface ErrorCallback {
        public void onError(Exception e);
    }

    public interface LoginCallback {
        public void onResult(String authUrl, Exception e);
    }

/**
     * Receives null on success.
     */
    public interface ResultCallback {
        public void onResult(Exception e);
    }

    public interface PasswordLoginCallback {
        public void onLogin(ApiConfig token, Exception e);
    }

    /**
     * Call this before any other method: signing, getConsumerKey and getBlogInfo read the stored
     * key and secret.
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
     * Accounts are matched by name only.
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
     * The stored name defaults to "" on first run. When no saved account has the stored name, the
     * first account from the database is used. With no accounts at all the result is null.
     */
    public static Account getCurrentAccount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs.getString("TumblrCurrentAccount", "");
        Account acc = getAccount(context, name);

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
        // commit writes synchronously, so the new name is saved before the change event is
        // dispatched and listeners calling getCurrentAccount see it.
        editor.commit();
        EventBus.getInstance().dispatch("TumblrAccountChangedNotification", null, new Bundle());
    }

    private static String getAuthorizationUrl() throws OAuthCommunicationException, OAuthExpectationFailedException, OAuthNotAuthorizedException, OAuthMessageSignerException {
        OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer(consumerKey, consumerSecret);
        OkHttpOAuthProvider provider = new OkHttpOAuthProvider("https://www.tumblr.com/oauth/request_token",
                "https://www.tumblr.com/oauth/access_token", "https://www.tumblr.com/oauth/authorize", httpClient);
        // OAuth 1.0a mode means the verifier returned to the callback must be passed at the
        // access-token step.
        provider.setOAuth10a(true);

        TumblrApi.consumer = consumer;
        TumblrApi.provider = provider;

        // Performs the request-token call over the network and blocks, then returns the URL the
        // user must open. It is therefore only called from a worker thread.
        return provider.retrieveRequestToken(consumer, "tumbletail://callback.example");
    }

    public static void requestAuthorizationUrlAsync(final LoginCallback callback) {
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread; the callback runs there.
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
                final String resultUrl = authUrl;
                final Exception resultError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(resultUrl, resultError);
                    }
                });

            }
        };

        thread.start();

    }

    /**
     * Exchanges the verifier using the consumer and provider stored by getAuthorizationUrl. Errors
     * are printed and turned into null, so callers never see the cause.
     */
    private static ApiConfig exchangeVerifier(String verifier) {
        OAuthConsumer consumer = TumblrApi.consumer;
        OAuthProvider provider = TumblrApi.provider;

        try {
            provider.retrieveAccessToken(consumer, verifier);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        String token = consumer.getToken();
        String tokenSecret = consumer.getTokenSecret();

        // Both token parts are needed to sign later requests; if either is missing the login
        // counts as failed.
        if (token == null || tokenSecret == null) {
            return null;
        }

        return new ApiConfig(token, tokenSecret);
    }

    /**
     * The callback receives null on any failure, with no exception detail.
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
     * Runs on the calling thread and blocks. The credentials go as form fields in a request signed
     * with the consumer key only, since no user token exists yet.
     */
    public static ApiConfig loginWithXAuth(String login, String password) throws OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException, ApiException, IOException {
        OkHttpClient httpClient = getHttpClient();

        OAuthConsumer consumer = new OkHttpOAuthConsumer(consumerKey, consumerSecret);

        FormBody body = new FormBody.Builder()
                .add("x_auth_username", login)
                .add("x_auth_password", password)
                .add("x_auth_mode", "client_auth")
                .build();

        Request request = new Request.Builder()
                .url("https://www.tumblr.com/oauth/access_token")
                .post(body)
                .build();

        request = (Request) consumer.sign(request).unwrap();

        Response response = httpClient.newCall(request).execute();

        String responseBody = response.body().string();
        // The body is parsed as key=value pairs joined by "&". For
        // "oauth_token=abc&oauth_token_secret=def&x=1", token is "abc" and secret is "def". Fields
        // without exactly one "=" are ignored.
        String[] fields = TextUtils.split(responseBody, "&");
        String token = null;
        String secret = null;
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

        if (token != null && secret != null) {
            return new ApiConfig(token, secret);
        } else {
            // A non-empty body becomes the error message with code -1; an empty body falls back to
            // the HTTP status code and message.
            if (responseBody.length() > 0) {
                throw new ApiException(-1, responseBody);
            } else {
                throw new ApiException(response.code(), response.message());
            }
        }
    }

    private static class LoginTask extends AsyncTask<String, Object, ApiConfig> {
        private PasswordLoginCallback callback;
        /**
         * doInBackground stores the failure here on the worker thread; onPostExecute reads it on
         * the main thread after the work finishes, and AsyncTask orders the two.
         */
        private Exception error;

        public LoginTask(PasswordLoginCallback callback) {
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

    public static void loginAsync(final String login, final String password, PasswordLoginCallback callback) {
        // The thread pool executor lets several tasks run in parallel instead of queuing on the
        // default serial executor.
        new LoginTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, login, password);
    }

    /**
     * Chooses which post field to share by post type. Types not listed, and fields that are null
     * or empty, give empty text. The text is stripped of HTML and newlines, then cut to 80
     * characters plus "...": a 100-character caption becomes 83 characters. The post URL and a
     * fixed suffix are appended, and the intent is wrapped in a chooser with no title.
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
        if (text.length() > 80) {
            text = text.substring(0, 80) + "...";
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text + " " + post.getStringField("post_url") + " via http://share.example");
        return Intent.createChooser(intent, null);
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * params holds StringPair items whose parts are cast to String; null stands for no parameters.
     */
    public static JSONObject executeRequest(String method, String requestUrl, List params, ApiConfig token) {
        try {
            if (params == null) {
                params = new ArrayList();
            }

            OkHttpClient httpClient = getHttpClient();
            Request request = null;

            // POST sends the parameters as a form body. Any other method string is treated as GET.
            if (method.equals("POST")) {
                FormBody.Builder formBuilder = new FormBody.Builder();
                for (Object p : params) {
                    StringPair stringPair = (StringPair) p;
                    formBuilder.add((String) stringPair.getFirst(), (String) stringPair.getSecond());
                }

                request = new Request.Builder()
                        .url(requestUrl)
                        .post(formBuilder.build())
                        .build();

            } else {
                // For GET, only the scheme, host and path are taken from requestUrl. The leading
                // slash is removed so the path is added to the host as relative segments, and the
                // parameters become query parameters.
                URI uri = new URI(requestUrl);

                String path = uri.getPath();
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }

                HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                        .scheme(uri.getScheme())
                        .host(uri.getHost())
                        .addPathSegments(path);

                // GET parameters go into the query string
                for (Object p : params) {
                    StringPair stringPair = (StringPair) p;
                    urlBuilder.addQueryParameter((String) stringPair.getFirst(), (String) stringPair.getSecond());
                }

                request = new Request.Builder().url(urlBuilder.build()).get().build();
            }

            // With a null token the request goes unsigned. Signing happens after the request is
            // built so the signature covers its parameters.
            if (token != null) {
                request = (Request) token.newOAuthConsumer(consumerKey, consumerSecret).sign(request).unwrap();
            }

            Response response = httpClient.newCall(request).execute();

            String responseBody = response.body().string();

            // Any non-2xx HTTP status throws with the raw body as message and code -1.
            if (response.code() / 100 != 2) {
                throw new ApiException(-1, responseBody);
            }

            // A 2xx HTTP reply must also carry a meta object whose status is 2xx. For example,
            // meta status 404 is thrown as an ApiException built from meta. A missing meta object
            // throws JSONException.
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
        // The cast to T is erased at runtime, so the original throwable propagates as is. At the
        // call site T is inferred as RuntimeException, and the "throw" in front of the call tells
        // the compiler the method ends there.
        throw (T) thrown;
    }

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
            // error stays null on success, so onError is also how success is reported.
            this.callback.onError(error);
        }
    }

    public static void setPostLikedAsync(Post post, boolean liked, ApiConfig token, ErrorCallback callback) {
        new LikeTask(post, liked, token, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the calling thread and blocks. The post is identified by its id and reblog key;
     * liked chooses between the like and unlike endpoints.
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

    public static void reblogPost(Post post, String comment, String tags, String state, boolean tweet, String blogName, ApiConfig token) {
        List<StringPair> params = new ArrayList<StringPair>();
        params.add(new StringPair("id", Long.toString(post.postId)));
        params.add(new StringPair("reblog_key", post.reblogKey));

        // Optional fields are sent only when non-null, leaving the server defaults otherwise.
        if (comment != null) {
            params.add(new StringPair("comment", comment));
        }
        if (tags != null) {
            params.add(new StringPair("tags", tags));
        }
        if (state != null) {
            params.add(new StringPair("state", state));
        }
        // tweet is sent only to switch it off; when true the parameter is left out.
        if (!tweet) {
            params.add(new StringPair("tweet", "off"));
        }

        executeRequest("POST", "https://api.tumblr.com/v2/blog/" + blogName + "/post/reblog", params, token);
    }

    /**
     * Blocking call that parses response.user with the AccountBase JSON constructor, which fills
     * the blogs list and blogNames.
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
            // account is null whenever error is set.
            callback.onUser(account, error);
        }
    }

    public static void fetchUserInfo(ApiConfig token, UserCallback callback) {
        new UserInfoTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);

    }

    /**
     * The api_key parameter is always sent; the request is signed as well when token is non-null.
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
     * Follows or unfollows the blog given by blogUrl on a worker thread. The result comes back
     * through a Handler of the calling thread, which needs a Looper. The callback gets null on
     * success.
     */
    public static void setFollowing(final String blogUrl, final boolean following, final ApiConfig token, final ErrorCallback callback) {
        final Handler handler = new Handler();
        Thread thread = new Thread() {
            @Override
            public void run() {
                Exception failure = null;
                try {
                    List<StringPair> params = new ArrayList<StringPair>();
                    params.add(new StringPair("url", blogUrl));
                    String url = "https://api.tumblr.com/v2/user/" + (following ? "follow" : "unfollow");
                    executeRequest("POST", url, params, token);
                } catch (Exception e) {
                    failure = e;
                }

                final Exception error = failure;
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
     * blogUrl is placed in the request path as the blog identifier. The same worker thread and
     * Handler pattern as setFollowing reports the result, with null on success.
     */
    public static void deletePost(final String blogUrl, final long postId, final ApiConfig token, final ErrorCallback callback) {
        final Handler handler = new Handler();
        Thread thread = new Thread() {
            @Override
            public void run() {
                Exception failure = null;
                try {
                    List<StringPair> params = new ArrayList<StringPair>();
                    params.add(new StringPair("id", postId + ""));
                    String url = "https://api.tumblr.com/v2/blog/" + blogUrl + "/post/delete";
                    executeRequest("POST", url, params, token);
                } catch (Exception e) {
                    failure = e;
                }

                final Exception error = failure;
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
