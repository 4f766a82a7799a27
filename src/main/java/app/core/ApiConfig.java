package app.core;

import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;

/**
 * Holds the app key and secret and signs requests with them.
 */
public class ApiConfig {

    private String appKey;
    private String appSecret;

    public ApiConfig(String key, String secret) {
        appKey = key;
        appSecret = secret;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    /**
     * Each request is signed with the app key and secret before it is returned.
     */
    public OkHttpOAuthConsumer newSignedRequest(String endPoint, String httpMehotd) {
        OkHttpOAuthConsumer req = new OkHttpOAuthConsumer(endPoint, httpMehotd);
        req.setTokenWithSecret(appKey, appSecret);
        return req;
    }

}
