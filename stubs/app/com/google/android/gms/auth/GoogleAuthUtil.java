// Stand-in for Google Play services' GoogleAuthUtil (not served by any registry): no sign-in service;
// an account that was picked gets a plain local token, good only for the stand-in Drive server.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        if (accountName == null) {
            throw new IOException("No account");
        }
        return "standin." + accountName;
    }
}
