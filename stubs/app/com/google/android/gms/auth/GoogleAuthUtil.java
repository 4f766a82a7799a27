// Stand-in for Google Play services' GoogleAuthUtil (not served by any registry): no sign-in service,
// so no token is ever issued.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        return null;
    }
}
