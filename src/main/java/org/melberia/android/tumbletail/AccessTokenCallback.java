/*
 * Handles the result of a username and password login. On an error, or on success with no config,
 * it closes the progress dialog and shows the generic error. Otherwise it fetches the user's info
 * and hands the config on to AccountSaveCallback. Its context, activity and dialog fields are
 * package-visible so that AccountSaveCallback can reach them.
 */
package org.melberia.android.tumbletail;

import android.content.Context;

import app.core.ApiConfig;
import app.core.ProgressDialogFragment;
import app.core.SimpleDialog;
import app.tumblr.timeline.TumblrApi;

class AccessTokenCallback implements TumblrApi.PasswordLoginCallback
{
    final Context context;
    final SettingsActivity settingsActivity;
    final ProgressDialogFragment progressDialog;

    AccessTokenCallback(SettingsActivity settingsActivity, ProgressDialogFragment progressDialog, Context context)
    {
        this.settingsActivity = settingsActivity;
        this.progressDialog = progressDialog;
        this.context = context;
    }

    @Override
    public void onLogin(final ApiConfig config, Exception error)
    {
        // The dialog is dismissed here only on the two failure paths. On success it stays up until
        // AccountSaveCallback.onUser closes it.
        if (error != null)
        {
            progressDialog.dismiss();
            SimpleDialog.showException(context, settingsActivity.getSupportFragmentManager(), settingsActivity.getString(R.string.generic_error), error);
        }
        else if(config==null)
        {
            progressDialog.dismiss();
            SimpleDialog.showException(context, settingsActivity.getSupportFragmentManager(), settingsActivity.getString(R.string.generic_error), null);
        }
        else
        {
            TumblrApi.fetchUserInfo(config, new AccountSaveCallback(this, config));
        }
    }
}
