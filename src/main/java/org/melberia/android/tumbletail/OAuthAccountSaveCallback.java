/*
 * Final step of OAuth sign-in, run once the user's info arrives. It closes the progress dialog and
 * builds an Account from the user and the token's config. The account is added and made current
 * unless an equal one is already stored. Its save logic matches AccountSaveCallback, but it holds
 * the dialog itself, since OAuthTokenCallback keeps none.
 */
package org.melberia.android.tumbletail;

import android.app.Activity;
import android.content.Intent;

import app.core.ApiConfig;
import app.core.ProgressDialogFragment;
import app.core.SimpleDialog;
import app.tumblr.timeline.Account;
import app.tumblr.timeline.AccountBase;
import app.tumblr.timeline.TumblrApi;

class OAuthAccountSaveCallback implements TumblrApi.UserCallback
{
	final OAuthTokenCallback oAuthTokenCallback;
	final ProgressDialogFragment progressDialog;
	final ApiConfig config;
	
	OAuthAccountSaveCallback(OAuthTokenCallback oAuthTokenCallback, ProgressDialogFragment progressDialog, ApiConfig config)
	{
		this.oAuthTokenCallback = oAuthTokenCallback;
		this.progressDialog = progressDialog;
		this.config = config;
	}
	
	@Override
	public void onUser(AccountBase userBase, Exception error)
	{
		progressDialog.dismiss();
		if (userBase != null)
		{
			Account user = new Account(userBase, config);
			// A duplicate account is rejected with the already-added message.
			if (!TumblrApi.hasAccount(oAuthTokenCallback.context, user))
			{
				TumblrApi.addAccount(oAuthTokenCallback.context, user);
			    TumblrApi.setCurrentAccount(oAuthTokenCallback.context, user);
			    oAuthTokenCallback.settingsActivity.settingsFragment.loadAccounts();
			    Intent intent = new Intent();
			    // RESULT_OK with "needs_reload" tells the starter of SettingsActivity that the
			    // accounts changed.
			    intent.putExtra("needs_reload", true);
			    oAuthTokenCallback.settingsActivity.setResult(Activity.RESULT_OK, intent);
			}
			else
			{
				SimpleDialog.showException(oAuthTokenCallback.context, oAuthTokenCallback.settingsActivity.getSupportFragmentManager(), oAuthTokenCallback.settingsActivity.getString(R.string.already_added_account), null);
			}
		}
		else
		{
			// A null user gets the generic message, without the error object.
			SimpleDialog.showException(oAuthTokenCallback.context, oAuthTokenCallback.settingsActivity.getSupportFragmentManager(), oAuthTokenCallback.settingsActivity.getString(R.string.generic_error), null);
		}
	}
}
