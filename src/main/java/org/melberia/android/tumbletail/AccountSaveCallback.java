/*
 * Finishes a password login once the user's info arrives. The fetched user and the login's config
 * are wrapped into an Account, which is stored and made current unless an equal account is already
 * known. The settings list is then reloaded and a result is set for the activity. The context,
 * activity and progress dialog come from the AccessTokenCallback that created it.
 */
package org.melberia.android.tumbletail;

import android.app.Activity;
import android.content.Intent;

import app.core.ApiConfig;
import app.core.SimpleDialog;
import app.tumblr.timeline.Account;
import app.tumblr.timeline.AccountBase;
import app.tumblr.timeline.TumblrApi;

class AccountSaveCallback implements TumblrApi.UserCallback
{
    final AccessTokenCallback accessTokenCallback;
    final ApiConfig config;

    AccountSaveCallback(AccessTokenCallback accessTokenCallback, ApiConfig config)
    {
        this.accessTokenCallback = accessTokenCallback;
        this.config = config;
    }

    @Override
    public void onUser(AccountBase userBase, Exception error)
    {
        // Dismissed before any branch, so the progress dialog closes whether the fetch succeeded
        // or failed.
        accessTokenCallback.progressDialog.dismiss();
        if (userBase != null)
        {
            Account user = new Account(userBase, config);
            // An account that is already stored is refused with the already-added message instead
            // of being added twice.
            if (!TumblrApi.hasAccount(accessTokenCallback.context, user))
            {
                TumblrApi.addAccount(accessTokenCallback.context, user);
                TumblrApi.setCurrentAccount(accessTokenCallback.context, user);
                accessTokenCallback.settingsActivity.settingsFragment.loadAccounts();
                Intent intent = new Intent();
                // RESULT_OK with "needs_reload" set to true is returned to whatever started
                // SettingsActivity once it finishes, signalling that the accounts changed.
                intent.putExtra("needs_reload", true);
                accessTokenCallback.settingsActivity.setResult(Activity.RESULT_OK, intent);
            }
            else
            {
                SimpleDialog.showException(accessTokenCallback.context, accessTokenCallback.settingsActivity.getSupportFragmentManager(), accessTokenCallback.settingsActivity.getString(R.string.already_added_account), null);
            }
        }
        else
        {
            // A null user is reported with the generic message, and the passed error is not handed
            // to the dialog.
            SimpleDialog.showException(accessTokenCallback.context, accessTokenCallback.settingsActivity.getSupportFragmentManager(), accessTokenCallback.settingsActivity.getString(R.string.generic_error), null);
        }
    }

}
