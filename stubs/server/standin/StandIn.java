// The setting that points the app at the stand-in server (tests and the start only): one OkHttpClient
// whose interceptor sends every request to the server's local address, keeping the host it was meant
// for in a header, put into TumblrApi.httpClient, RemoteImage.httpClient and GoogleDriveUploader.client.
package standin;

import java.io.IOException;
import java.lang.reflect.Field;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class StandIn {
    private StandIn() {
    }

    public static OkHttpClient client(final HttpUrl server) {
        // Redirects are not followed here, unlike OkHttp's default, so the caller gets each 3xx
        // response itself.
        return new OkHttpClient.Builder().followRedirects(false).addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = request.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
                return chain.proceed(request.newBuilder().url(url)
                        .header(TumblrStandIn.ORIGINAL_HOST, request.url().host()).build());
            }
        }).build();
    }

    /** Starts a stand-in server and points the app's three HTTP clients at it. */
    public static TumblrStandIn start() throws Exception {
        TumblrStandIn server = new TumblrStandIn(app.tumblr.timeline.TumblrApi.getConsumerKey());
        OkHttpClient client = client(server.url());
        set(app.tumblr.timeline.TumblrApi.class, "httpClient", client);
        set(org.melberia.android.common.RemoteImage.class, "httpClient", client);
        set(app.upload.GoogleDriveUploader.class, "client", client);
        return server;
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
