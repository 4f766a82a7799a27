package app.core;

import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;

/**
 * Holds an OAuth access token and its secret and signs requests with them.
 */
public class ApiConfig {

    private String token;
    private String tokenSecret;

    public ApiConfig(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    /**
     * The consumer signs each request with the app's consumer key and secret and with this token.
     */
    public OkHttpOAuthConsumer newOAuthConsumer(String consumerKey, String consumerSecret) {
        OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer(consumerKey, consumerSecret);
        consumer.setTokenWithSecret(token, tokenSecret);
        return consumer;
    }

}
