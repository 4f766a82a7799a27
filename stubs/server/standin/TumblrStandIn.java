// Stand-in server (tests and the start only, not on the app's classpath) for the Tumblr API v2 and its
// OAuth endpoints, Google Drive v2 and the image hosts. It keeps users, blogs, posts, likes, follows
// and uploaded files in memory and serves on a local port through OkHttp's MockWebServer.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the seeded in-memory state to an HTTP client: the constructor fills users, blogs and
 * posts, then registers this object as the MockWebServer dispatcher and starts it. Each request
 * becomes a Call that holds the method, the host from the X-Original-Host header, the non-empty
 * path segments, the query and form parameters and the quoted OAuth header values. Under the
 * instance lock, that host picks the Drive, OAuth or API handler; any other host gets a classpath
 * image named by the last path segment. Any exception along the way becomes a 500 response
 * carrying the exception text.
 */
public class TumblrStandIn extends Dispatcher {
    /** The header in which StandIn's client keeps the host a request was meant for. */
    public static final String ORIGINAL_HOST = "X-Original-Host";
    public static final String CALLBACK = "tumbletail://callback.example";

    public static class User {
        public final String name;
        final String password;
        final String token = UUID.randomUUID().toString();
        final String secret = UUID.randomUUID().toString();
        final List<String> blogs = new ArrayList<String>();
        final List<Long> likes = new ArrayList<Long>();
        public final Set<String> following = new LinkedHashSet<String>();

        User(String name, String password) {
            this.name = name;
            this.password = password;
        }

        public List<Long> likes() {
            return likes;
        }
    }

    public static class Post {
        public final long id;
        public final String blog;
        public String state = "published";
        final String reblogKey = Long.toHexString(Double.doubleToLongBits(Math.random()));
        final long timestamp;
        public final JSONObject content;
        public final List<String> tags = new ArrayList<String>();
        String fromName, fromUrl, rootName, rootUrl;

        Post(long id, String blog, JSONObject content, long timestamp) {
            this.id = id;
            this.blog = blog;
            this.content = content;
            this.timestamp = timestamp;
        }

        public String type() {
            return content.optString("type");
        }
    }

    private final String consumerKey;
    private final MockWebServer server = new MockWebServer();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> blogOwners = new LinkedHashMap<String, String>();
    private final Map<String, String> blogTitles = new HashMap<String, String>();
    public final List<Post> posts = new ArrayList<Post>();
    private final Map<String, String> requestTokens = new HashMap<String, String>();
    private final Map<String, String> verifiers = new HashMap<String, String>();
    public final Map<String, JSONObject> driveFiles = new LinkedHashMap<String, JSONObject>();
    public final Map<String, byte[]> driveContents = new HashMap<String, byte[]>();
    /** Bytes the Drive holds at most. */
    public long driveQuota = Long.MAX_VALUE;
    private long nextId = 1000;
    private long clock = 1700000000;

    public TumblrStandIn(String consumerKey) throws IOException {
        this.consumerKey = consumerKey;
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        seed();
        server.setDispatcher(this);
        server.start();
    }

    public HttpUrl url() {
        return server.url("/");
    }

    public void close() throws IOException {
        server.shutdown();
    }

    public User user(String name) {
        return users.get(name);
    }

    public Post post(long id) {
        for (Post post : posts) {
            if (post.id == id) {
                return post;
            }
        }
        return null;
    }

    public boolean likes(String user, long id) {
        return users.get(user).likes.contains(id);
    }

    // ### Seed data: alice (password "wonderland") with two blogs, the blogs she follows, and posts of
    // every type the post templates know.

    public void addUser(String name, String password, String... blogs) {
        User user = new User(name, password);
        for (String blog : blogs) {
            user.blogs.add(blog);
            blogOwners.put(blog, name);
            blogTitles.put(blog, blog.substring(0, 1).toUpperCase() + blog.substring(1) + "'s blog");
        }
        users.put(name, user);
    }

    public Post addPost(String blog, String json, String... tags) {
        try {
            Post post = new Post(nextId++, blog, new JSONObject(json), clock += 3600);
            Collections.addAll(post.tags, tags);
            posts.add(post);
            return post;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String photo(String... files) {
        StringBuilder sizes = new StringBuilder();
        for (String file : files) {
            String[] size = file.replaceAll("\\D+", " ").trim().split(" ");
            int width = Integer.parseInt(size[0]);
            int height = file.startsWith("photo") ? width * 3 / 4 : width;
            sizes.append(sizes.length() > 0 ? "," : "").append("{\"url\":\"https://64.media.tumblr.com/").append(file)
                    .append("\",\"width\":").append(width).append(",\"height\":").append(height).append("}");
        }
        return "{\"alt_sizes\":[" + sizes + "]}";
    }

    private void seed() {
        addUser("alice", "wonderland", "alice", "alice-art");
        addUser("bob", "builder", "bob");
        addUser("carol", "singer", "carol");
        users.get("alice").following.add("bob");
        users.get("alice").following.add("carol");
        users.get("bob").following.add("alice");
        addPost("bob", "{\"type\":\"photo\",\"caption\":\"<p>Sunset</p>\",\"photos\":[" + photo("photo_1280.png", "photo_500.png", "photo_250.png", "photo_100.png") + "]}", "sunset", "sky");
        addPost("carol", "{\"type\":\"text\",\"title\":\"Hello\",\"body\":\"<p>First <b>text</b> post</p>\"}", "hello");
        addPost("bob", "{\"type\":\"quote\",\"text\":\"Simplicity is the soul of efficiency.\",\"source\":\"Austin Freeman\"}", "quotes");
        addPost("carol", "{\"type\":\"link\",\"title\":\"A link\",\"url\":\"https://example.com/\",\"description\":\"<p>Worth a look</p>\"}");
        addPost("bob", "{\"type\":\"chat\",\"body\":\"A: Hi\\nB: Hello\"}");
        addPost("carol", "{\"type\":\"audio\",\"caption\":\"<p>A song</p>\",\"player\":\"<audio src=\\\"https://example.com/a.mp3\\\"></audio>\"}", "music");
        addPost("bob", "{\"type\":\"video\",\"caption\":\"<p>A clip</p>\",\"player\":[{\"width\":250,\"embed_code\":\"<video muted src=\\\"https://example.com/v.mp4\\\"></video>\"},"
                + "{\"width\":500,\"embed_code\":\"<video muted src=\\\"https://example.com/v.mp4\\\" width=\\\"500\\\"></video>\"}]}");
        addPost("carol", "{\"type\":\"answer\",\"question\":\"Why?\",\"answer\":\"<p>Because.</p>\"}");
        addPost("bob", "{\"type\":\"photo\",\"caption\":\"<p>Dancing</p>\",\"photos\":[" + photo("dance_40.gif") + "]}", "gif", "sky");
        addPost("carol", "{\"type\":\"photo\",\"caption\":\"<p>Two seas</p>\",\"photos\":[" + photo("sea_500.png", "sea_100.png") + ","
                + photo("photo_500.png", "photo_100.png") + "]}", "sea");
        addPost("alice", "{\"type\":\"text\",\"title\":\"Mine\",\"body\":\"<p>Alice writes</p>\"}", "me");
        Post draft = addPost("alice", "{\"type\":\"text\",\"title\":\"Draft\",\"body\":\"<p>Not yet</p>\"}");
        draft.state = "draft";
        Post queued = addPost("alice", "{\"type\":\"text\",\"title\":\"Queued\",\"body\":\"<p>Later</p>\"}");
        queued.state = "queue";
        users.get("bob").likes.add(posts.get(1).id);
        users.get("alice").likes.add(posts.get(0).id);
        users.get("alice").likes.add(0, posts.get(2).id);
    }

    // ### Requests

    private static class Call {
        String method;
        String host;
        List<String> path = new ArrayList<String>();
        Map<String, String> params = new HashMap<String, String>();
        Map<String, String> oauth = new HashMap<String, String>();
        String authorization;
        byte[] body;
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static final java.text.SimpleDateFormat DATE = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'GMT'");

    static {
        DATE.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
    }

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            Call call = new Call();
            call.method = request.getMethod();
            call.host = request.getHeader(ORIGINAL_HOST);
            HttpUrl url = request.getRequestUrl();
            for (String segment : url.pathSegments()) {
                if (!segment.isEmpty()) {
                    call.path.add(segment);
                }
            }
            for (String name : url.queryParameterNames()) {
                call.params.put(name, url.queryParameter(name));
            }
            call.body = request.getBody().readByteArray();
            String type = request.getHeader("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(call.body, "UTF-8"), call.params);
            }
            call.authorization = request.getHeader("Authorization");
            if (call.authorization != null && call.authorization.startsWith("OAuth ")) {
                Matcher m = OAUTH_PARAM.matcher(call.authorization);
                while (m.find()) {
                    call.oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
                }
            }
            synchronized (this) {
                if ("www.googleapis.com".equals(call.host)) {
                    return drive(call);
                } else if ("www.tumblr.com".equals(call.host)) {
                    return oauth(call);
                } else if ("api.tumblr.com".equals(call.host)) {
                    return api(call);
                }
                return file(call.path.isEmpty() ? "" : call.path.get(call.path.size() - 1));
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private MockResponse file(String name) throws IOException {
        InputStream in = TumblrStandIn.class.getResourceAsStream("/standin/" + name);
        if (in == null) {
            return new MockResponse().setResponseCode(404).setBody("no such file");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new MockResponse().setHeader("Content-Type", name.endsWith(".gif") ? "image/gif" : "image/png")
                .setBody(new Buffer().write(bytes.toByteArray()));
    }

    // ### OAuth 1.0a and xAuth at www.tumblr.com

    private static MockResponse form(String body) {
        return new MockResponse().setHeader("Content-Type", "application/x-www-form-urlencoded").setBody(body);
    }

    private static MockResponse refuse(int code, String message) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody("{\"meta\":{\"status\":" + code + ",\"msg\":\"" + message + "\"},\"response\":[]}");
    }

    private MockResponse oauth(Call call) throws Exception {
        String endpoint = call.path.size() == 2 ? call.path.get(1) : "";
        if (!consumerKey.equals(call.oauth.get("oauth_consumer_key")) && !endpoint.equals("authorize")) {
            return refuse(401, "Unknown consumer key");
        }
        if (endpoint.equals("request_token")) {
            String token = UUID.randomUUID().toString();
            requestTokens.put(token, null);
            return form("oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
        } else if (endpoint.equals("authorize")) {
            String token = call.params.get("oauth_token");
            if (token == null || !requestTokens.containsKey(token)) {
                return new MockResponse().setResponseCode(400).setBody("unknown request token");
            }
            if (call.method.equals("GET")) {
                return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body><form method=\"post\">"
                        + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
                        + "<input name=\"name\"><input name=\"password\" type=\"password\">"
                        + "<input type=\"submit\" value=\"Allow\"></form></body></html>");
            }
            User user = users.get(call.params.get("name"));
            if (user == null || !user.password.equals(call.params.get("password"))) {
                return new MockResponse().setResponseCode(403).setBody("wrong name or password");
            }
            String verifier = UUID.randomUUID().toString();
            requestTokens.put(token, user.name);
            verifiers.put(token, verifier);
            return new MockResponse().setResponseCode(302)
                    .setHeader("Location", CALLBACK + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
        } else if (endpoint.equals("access_token")) {
            User user;
            if ("client_auth".equals(call.params.get("x_auth_mode"))) {
                user = users.get(call.params.get("x_auth_username"));
                if (user == null || !user.password.equals(call.params.get("x_auth_password"))) {
                    return new MockResponse().setResponseCode(401).setBody("Invalid xAuth credentials.");
                }
            } else {
                String token = call.oauth.get("oauth_token");
                String verifier = verifiers.remove(token);
                if (verifier == null || !verifier.equals(call.oauth.get("oauth_verifier"))) {
                    return new MockResponse().setResponseCode(401).setBody("oauth_verifier does not match");
                }
                user = users.get(requestTokens.remove(token));
            }
            return form("oauth_token=" + user.token + "&oauth_token_secret=" + user.secret);
        }
        return new MockResponse().setResponseCode(404);
    }

    // ### API v2 at api.tumblr.com

    private User signedUser(Call call) {
        // Only the consumer key and the token are compared, and oauth_signature, nonce and
        // timestamp are never checked, whereas Tumblr refuses a request whose OAuth 1.0a signature
        // does not verify.
        String token = call.oauth.get("oauth_token");
        if (token != null && consumerKey.equals(call.oauth.get("oauth_consumer_key"))) {
            for (User user : users.values()) {
                if (user.token.equals(token)) {
                    return user;
                }
            }
        }
        return null;
    }

    private static MockResponse ok(Object response) {
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"meta\":{\"status\":200,\"msg\":\"OK\"},\"response\":" + response + "}");
    }

    /** A blog identifier is the blog's name or its host name. */
    private String blogName(String identifier) {
        String name = identifier.endsWith(".tumblr.com") ? identifier.substring(0, identifier.length() - ".tumblr.com".length()) : identifier;
        return blogOwners.containsKey(name) ? name : null;
    }

    private static String blogUrl(String name) {
        return "https://" + name + ".tumblr.com/";
    }

    private JSONObject postJson(Post post, User viewer) throws JSONException {
        JSONObject json = new JSONObject(post.content.toString());
        json.put("id", post.id).put("blog_name", post.blog).put("reblog_key", post.reblogKey)
                .put("post_url", blogUrl(post.blog) + "post/" + post.id).put("timestamp", post.timestamp)
                .put("date", DATE.format(new java.util.Date(post.timestamp * 1000))).put("state", post.state)
                .put("tags", new JSONArray(post.tags)).put("liked", viewer != null && viewer.likes.contains(post.id));
        int notes = 0;
        for (User user : users.values()) {
            notes += user.likes.contains(post.id) ? 1 : 0;
        }
        json.put("note_count", notes);
        if (post.fromName != null) {
            json.put("reblogged_from_name", post.fromName).put("reblogged_from_url", post.fromUrl)
                    .put("reblogged_root_name", post.rootName).put("reblogged_root_url", post.rootUrl);
        }
        return json;
    }

    private static long number(Call call, String name, long fallback) {
        String value = call.params.get(name);
        return value != null ? Long.parseLong(value) : fallback;
    }

    /**
     * Newest first; since_id, before_id and before (a timestamp) narrow the posts, then offset and
     * limit page them.
     */
    private JSONArray page(Call call, List<Post> candidates, User viewer) throws JSONException {
        List<Post> list = new ArrayList<Post>(candidates);
        Collections.reverse(list);
        long since = number(call, "since_id", 0);
        long beforeId = number(call, "before_id", Long.MAX_VALUE);
        long before = number(call, "before", Long.MAX_VALUE);
        String type = call.params.get("type");
        JSONArray result = new JSONArray();
        long skip = number(call, "offset", 0);
        long limit = Math.min(number(call, "limit", 20), 50);
        for (Post post : list) {
            if (post.id <= since || post.id >= beforeId || post.timestamp >= before
                    || (type != null && !type.equals(post.type()))) {
                continue;
            }
            if (skip-- > 0) {
                continue;
            }
            if (result.length() == limit) {
                break;
            }
            result.put(postJson(post, viewer));
        }
        return result;
    }

    private List<Post> published(String blog, String tag) {
        List<Post> list = new ArrayList<Post>();
        for (Post post : posts) {
            if (post.state.equals("published") && (blog == null || post.blog.equals(blog))
                    && (tag == null || post.tags.contains(tag))) {
                list.add(post);
            }
        }
        return list;
    }

    private JSONObject blogJson(String name, User viewer) throws JSONException {
        JSONObject blog = new JSONObject().put("name", name).put("title", blogTitles.get(name)).put("url", blogUrl(name))
                .put("posts", published(name, null).size()).put("share_likes", true).put("description", "");
        if (viewer != null) {
            blog.put("following", viewer.following.contains(name));
        }
        return blog;
    }

    private MockResponse api(Call call) throws Exception {
        List<String> p = call.path;
        if (p.size() < 2 || !p.get(0).equals("v2")) {
            return refuse(404, "Not Found");
        }
        User user = signedUser(call);
        boolean keyed = consumerKey.equals(call.params.get("api_key"));
        String blog = null;
        String what = String.join("/", p.subList(1, p.size()));
        if (p.get(1).equals("blog") && p.size() > 3) {
            blog = blogName(p.get(2));
            what = String.join("/", p.subList(3, p.size()));
            if (blog == null) {
                return refuse(404, "Not Found");
            }
        }
        // Public calls take api_key alone
        if (blog != null && what.startsWith("avatar")) {
            return file("avatar.png");
        }
        if (keyed || user != null) {
            if (what.equals("tagged")) {
                return ok(page(call, published(null, call.params.get("tag")), user));
            } else if (blog != null && what.equals("info")) {
                return ok(new JSONObject().put("blog", blogJson(blog, user)));
            } else if (blog != null && what.matches("posts(/(?!draft$|queue$)\\w+)?")) {
                if (p.size() == 5) {
                    call.params.put("type", p.get(4));
                }
                List<Post> list = published(blog, call.params.get("tag"));
                return ok(new JSONObject().put("blog", blogJson(blog, user)).put("posts", page(call, list, user))
                        .put("total_posts", list.size()));
            } else if (blog != null && what.equals("likes")) {
                return ok(likes(call, users.get(blogOwners.get(blog)), user));
            }
        }
        // Everything else needs a user, and a blog of that user
        if (user == null) {
            return refuse(401, "Not Authorized");
        }
        if (blog != null && !user.blogs.contains(blog)) {
            return refuse(403, "Forbidden");
        }
        boolean post = call.method.equals("POST");
        if (what.equals("user/info")) {
            JSONArray blogs = new JSONArray();
            for (String name : user.blogs) {
                blogs.put(blogJson(name, null).put("primary", name.equals(user.blogs.get(0))).put("type", "public")
                        .put("followers", followers(name).size()));
            }
            return ok(new JSONObject().put("user", new JSONObject().put("name", user.name).put("following", user.following.size())
                    .put("likes", user.likes.size()).put("blogs", blogs)));
        } else if (what.equals("user/dashboard")) {
            List<Post> list = new ArrayList<Post>();
            for (Post each : published(null, null)) {
                if (user.following.contains(each.blog) || user.blogs.contains(each.blog)) {
                    list.add(each);
                }
            }
            return ok(new JSONObject().put("posts", page(call, list, user)));
        } else if (what.equals("user/likes")) {
            return ok(likes(call, user, user));
        } else if (what.equals("user/following")) {
            JSONArray blogs = new JSONArray();
            for (String name : pageOf(call, new ArrayList<String>(user.following))) {
                blogs.put(blogJson(name, user));
            }
            return ok(new JSONObject().put("total_blogs", user.following.size()).put("blogs", blogs));
        } else if (blog != null && what.equals("followers")) {
            JSONArray list = new JSONArray();
            for (String name : pageOf(call, followers(blog))) {
                list.put(new JSONObject().put("name", name).put("url", blogUrl(name)).put("following", user.following.contains(name)));
            }
            return ok(new JSONObject().put("total_users", followers(blog).size()).put("users", list));
        } else if (blog != null && what.matches("posts/(draft|queue)")) {
            List<Post> list = new ArrayList<Post>();
            for (Post each : posts) {
                if (each.blog.equals(blog) && each.state.equals(p.get(4))) {
                    list.add(each);
                }
            }
            return ok(new JSONObject().put("posts", page(call, list, user)));
        } else if (post && what.matches("user/(un)?like")) {
            Post liked = post(Long.parseLong(call.params.get("id")));
            if (liked == null || !liked.reblogKey.equals(call.params.get("reblog_key"))) {
                return refuse(404, "Not Found");
            }
            user.likes.remove(liked.id);
            if (what.equals("user/like")) {
                user.likes.add(0, liked.id);
            }
            return ok("[]");
        } else if (post && what.matches("user/(un)?follow")) {
            String url = call.params.get("url");
            String name = url == null ? null : blogName(url.replaceAll("^\\w+://|/.*$", ""));
            if (name == null) {
                return refuse(404, "Not Found");
            }
            if (what.equals("user/follow")) {
                user.following.add(name);
            } else {
                user.following.remove(name);
            }
            return ok("[]");
        } else if (post && blog != null && what.equals("post/reblog")) {
            Post source = post(Long.parseLong(call.params.get("id")));
            if (source == null || !source.reblogKey.equals(call.params.get("reblog_key"))) {
                return refuse(404, "Not Found");
            }
            JSONObject content = new JSONObject(source.content.toString());
            if (call.params.get("comment") != null) {
                content.put("reblog_comment", call.params.get("comment"));
            }
            Post reblog = addPost(blog, content.toString());
            String tags = call.params.get("tags");
            if (tags != null && !tags.isEmpty()) {
                Collections.addAll(reblog.tags, tags.split(","));
            }
            reblog.state = call.params.containsKey("state") ? call.params.get("state") : "published";
            reblog.fromName = source.blog;
            reblog.fromUrl = blogUrl(source.blog);
            reblog.rootName = source.rootName != null ? source.rootName : source.blog;
            reblog.rootUrl = blogUrl(reblog.rootName);
            return ok(new JSONObject().put("id", reblog.id));
        } else if (post && blog != null && what.equals("post/delete")) {
            Post deleted = post(Long.parseLong(call.params.get("id")));
            if (deleted == null || !deleted.blog.equals(blog)) {
                return refuse(404, "Not Found");
            }
            posts.remove(deleted);
            return ok(new JSONObject().put("id", deleted.id));
        }
        return refuse(404, "Not Found");
    }

    /** The offset and limit (20 unless given) of a list of blogs. */
    private static List<String> pageOf(Call call, List<String> names) {
        int from = (int) Math.min(number(call, "offset", 0), names.size());
        return names.subList(from, (int) Math.min(from + number(call, "limit", 20), names.size()));
    }

    private List<String> followers(String blog) {
        List<String> names = new ArrayList<String>();
        for (User other : users.values()) {
            if (other.following.contains(blog)) {
                names.add(other.blogs.get(0));
            }
        }
        return names;
    }

    private JSONObject likes(Call call, User owner, User viewer) throws JSONException {
        List<Post> liked = new ArrayList<Post>();
        for (Long id : owner.likes) {
            Post post = post(id);
            if (post != null) {
                liked.add(0, post);
            }
        }
        return new JSONObject().put("liked_posts", page(call, liked, viewer)).put("liked_count", liked.size());
    }

    // ### Google Drive v2 at www.googleapis.com

    private MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private MockResponse drive(Call call) throws Exception {
        // Any value after Bearer is accepted here, whereas Google checks that the access token is
        // valid and answers 401 otherwise.
        if (call.authorization == null || !call.authorization.startsWith("Bearer ")) {
            return new MockResponse().setResponseCode(401).setBody("{\"error\":{\"code\":401,\"message\":\"Login Required\"}}");
        }
        List<String> p = call.path;
        if (p.equals(java.util.Arrays.asList("drive", "v2", "files")) && call.method.equals("GET")) {
            // Only a q of the exact form title = '...' finds files here, and any other query gives
            // an empty list. A list call without q throws here and so gets the 500 from dispatch,
            // whereas Drive v2 accepts its full query language and lists files when q is absent.
            Matcher m = Pattern.compile("title = '(.*)'").matcher(call.params.get("q"));
            JSONArray items = new JSONArray();
            for (JSONObject file : driveFiles.values()) {
                if (m.matches() && file.getString("title").equals(m.group(1))) {
                    items.put(file);
                }
            }
            return json(new JSONObject().put("items", items));
        } else if (p.equals(java.util.Arrays.asList("drive", "v2", "files")) && call.method.equals("POST")) {
            JSONObject meta = new JSONObject(new String(call.body, "UTF-8"));
            String id = "file" + (driveFiles.size() + 1);
            JSONArray parents = new JSONArray();
            JSONArray given = meta.optJSONArray("parents");
            for (int i = 0; given != null && i < given.length(); i++) {
                String parent = given.getJSONObject(i).getString("id");
                parents.put(new JSONObject().put("id", parent).put("isRoot", parent.equals("root")));
            }
            JSONObject file = new JSONObject().put("id", id).put("title", meta.getString("title"))
                    .put("mimeType", meta.optString("mimeType")).put("parents", parents);
            driveFiles.put(id, file);
            return json(file);
        } else if (p.size() == 5 && p.get(0).equals("upload") && call.method.equals("PUT") && driveFiles.containsKey(p.get(4))) {
            long used = call.body.length;
            for (byte[] stored : driveContents.values()) {
                used += stored.length;
            }
            if (used > driveQuota) {
                return new MockResponse().setResponseCode(403).setBody("{\"error\":{\"code\":403,\"message\":\"Storage quota exceeded\"}}");
            }
            driveContents.put(p.get(4), call.body);
            return json(driveFiles.get(p.get(4)).put("fileSize", call.body.length));
        }
        return new MockResponse().setResponseCode(404).setBody("{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
    }
}
