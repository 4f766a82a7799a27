/*
 * Receives the token config from the OAuth exchange that SettingsActivity.handleOAuthIntent
 * starts. It opens a progress dialog, then fetches the user's info and passes the config to
 * OAuthAccountSaveCallback to store the account. A null config ends the flow silently, with no
 * dialog.
 */
package org.melberia.android.tumbletail;

import android.content.Context;

import app.core.ApiConfig;
import app.core.ProgressDialogFragment;
import app.tumblr.timeline.TumblrApi;

class OAuthTokenCallback implements TumblrApi.TokenCallback {
    final Context context;
    final SettingsActivity settingsActivity;

    OAuthTokenCallback(SettingsActivity settingsActivity, Context context)
    {
        this.settingsActivity = settingsActivity;
        this.context = context;
    }

    @Override
    public void onToken(final ApiConfig config)
    {
        if (config == null)
            return;
        // Created here and dismissed by OAuthAccountSaveCallback once the user fetch returns.
        final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(settingsActivity.getSupportFragmentManager(), null, null);
        TumblrApi.fetchUserInfo(config, new OAuthAccountSaveCallback(this, progressDialog, config));
    }
}
