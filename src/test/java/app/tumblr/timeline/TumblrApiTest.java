/*
 * Checks TumblrApi's request signing and error handling without a network. answer() swaps the
 * static httpClient for one whose interceptor records each request and returns a fixed response. A
 * request given an account token carries an OAuth Authorization header, and refused requests
 * surface as ApiException.
 */
package app.tumblr.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.ApiConfig;
import app.core.ApiException;
import app.core.StringPair;

@RunWith(RobolectricTestRunner.class)
public class TumblrApiTest {
    private final List<Request> sent = new ArrayList<Request>();

    /**
     * The client stays in the static field after the test, so each test sets its own before
     * sending.
     */
    private void answer(final int code, final String body) {
        TumblrApi.httpClient = new OkHttpClient.Builder().addInterceptor(chain -> {
            sent.add(chain.request());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("x")
                    .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
        }).build();
    }

    @Test
    public void requestForAnAccountIsSignedWithItsToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject user = new JSONObject("{\"name\":\"alice\",\"following\":1,\"likes\":2,\"blogs\":[{\"name\":\"alice\","
                + "\"url\":\"https://alice.tumblr.com/\",\"title\":\"A\",\"primary\":true,\"followers\":3,\"type\":\"public\"}]}");
        TumblrApi.addAccount(context, new Account(new AccountBase(user), new ApiConfig("alice-token", "alice-secret")));
        // The account just added is the one read back as current.
        Account account = TumblrApi.getCurrentAccount(context);
        answer(200, "{\"meta\":{\"status\":200,\"msg\":\"OK\"},\"response\":{}}");

        List<StringPair> params = new ArrayList<StringPair>();
        params.add(new StringPair("limit", "5"));
        // For GET the parameters go into the query string, as the first request's URL shows.
        TumblrApi.executeRequest("GET", "https://api.tumblr.com/v2/user/dashboard", params, account.token);
        // A null token sends the request unsigned, with no Authorization header.
        TumblrApi.executeRequest("GET", "https://api.tumblr.com/v2/tagged", params, null);

        String signed = sent.get(0).header("Authorization");
        assertEquals("https://api.tumblr.com/v2/user/dashboard?limit=5", sent.get(0).url().toString());
        assertTrue(signed, signed.contains("oauth_token=\"alice-token\""));
        assertTrue(signed, signed.contains("oauth_consumer_key=\"" + TumblrApi.getConsumerKey() + "\""));
        assertTrue(signed, signed.contains("oauth_signature=\""));
        assertNull(sent.get(1).header("Authorization"));
    }

    @Test
    public void refusedRequestsThrowApiException() {
        // HTTP 200 with a meta status of 401: the status and msg come from meta.
        answer(200, "{\"meta\":{\"status\":401,\"msg\":\"Not Authorized\"}}");
        try {
            TumblrApi.executeRequest("POST", "https://api.tumblr.com/v2/user/like", null, null);
            // AssertionError is an Error, not an Exception, so the catch below lets it through and
            // the test fails.
            throw new AssertionError("no exception");
        } catch (Exception e) {
            // Any other exception type fails here with ClassCastException.
            assertEquals(401, ((ApiException) e).status);
            assertEquals("Not Authorized", ((ApiException) e).message);
        }
        // A non-JSON body with HTTP 404 gives status -1 and the raw body as the message.
        answer(404, "missing");
        try {
            TumblrApi.executeRequest("GET", "https://api.tumblr.com/v2/blog/x/info", null, null);
            throw new AssertionError("no exception");
        } catch (Exception e) {
            assertEquals(-1, ((ApiException) e).status);
            assertEquals("missing", ((ApiException) e).message);
        }
    }
}
