/*
 * Settings screen that hosts a SettingsFragment and drives three kinds of sign-in. Tumblr accounts
 * are added either by username and password through LoginDialog and signIn, or by an OAuth
 * redirect URI. That URI reaches handleOAuthIntent on create or on a new intent, and both paths
 * end in callbacks that save the account and reload the list. Dropbox auth starts in startSignIn
 * and completes on the next onResume through awaitingAuth. Google Drive uses the account picker,
 * request 8, and a recovery intent, request 9. Both are verified asynchronously before the
 * summaries are refreshed.
 */
package org.melberia.android.tumbletail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.auth.UserRecoverableAuthException;

import app.core.ProgressDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import app.tumblr.timeline.TumblrApi;
import app.upload.DropboxUploader;
import app.upload.GoogleDriveUploader;

public class SettingsActivity extends FragmentActivity
{
    /**
     * Dialog with user and password fields; the positive button forwards both to the host
     * activity's signIn.
     */
    public static class LoginDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Get the layout inflater
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = inflater.inflate(R.layout.login, null);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(dialogView);
            
            // Captured once when the dialog is built, and used later by the login button.
            Context context = getActivity();
            builder
                    // Add action buttons
                    .setMessage(R.string.login).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
            .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String username = ((TextView)dialogView.findViewById(R.id.user)).getText().toString();
                    String password = ((TextView)dialogView.findViewById(R.id.password)).getText().toString();
                    if (username != null && password != null) {
                        // The login only goes ahead when the dialog's host is a SettingsActivity.
                        if (context instanceof SettingsActivity) {
                            ((SettingsActivity) context).signIn(username, password);
                        }
                    }
                }
            });

            Dialog dlg = builder.create();

            // Tapping outside does not close the dialog; only the buttons do.
            dlg.setCanceledOnTouchOutside(false);
            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Opens the keyboard on the user field when the dialog appears; any exception
                    // is swallowed so the dialog still shows.
                    try
                    {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        View view = dialogView.findViewById(R.id.user);
                        imm.showSoftInput(view, 0);
                    } catch(Exception e) {}
                }
            });
            return dlg;
        }
    }

    /**
     * True from startSignIn until the next onResume, which completes Dropbox auth exactly once.
     */
    private boolean awaitingAuth;

    private void signIn(String login, String password)
    {
        // The progress dialog opened here is closed by AccessTokenCallback on failure, or by
        // AccountSaveCallback after the user fetch.
        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(getSupportFragmentManager(), null, null);
        TumblrApi.loginAsync(login, password, new AccessTokenCallback(this, progressDialog, this));
    }

    public void startSignIn()
    {
        awaitingAuth = true;
        // startAuth leaves the app for authorization, and onResume finishes the flow on return.
        DropboxUploader.getInstance(this).startAuth(this);
    }

    public void signOut()
    {
        DropboxUploader.getInstance(this).unlink();
    }

    public void startAccountPicker()
    {
        Intent intent = GoogleDriveUploader.getInstance(this).createAccountPickerIntent();
        // The picked account comes back through onActivityResult under request code 8.
        startActivityForResult(intent, 8);
    }

    public void clearAccount()
    {
        GoogleDriveUploader.getInstance(this).clearAccount();
    }

    public void refreshSettings()
    {
        // Nothing to show once the screen is gone
        if (settingsFragment != null)
            settingsFragment.updateSummaries();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 is the Drive account picker and 9 is the auth recovery screen launched
        // from case 8. Other codes are ignored.
        switch(requestCode)
        {
            // Verification runs again whatever the recovery screen's result code. If it still
            // fails, the picked account is cleared with onAccountPicked(null).
            case 9:
            {
                final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(getSupportFragmentManager(), null, null);
                GoogleDriveUploader driveUploader = GoogleDriveUploader.getInstance(this);
                driveUploader.verifyAuthAsync(new GoogleDriveUploader.AuthCallback() {
                    @Override
                    public void onAuthChecked(UserRecoverableAuthException ex, boolean success)
                    {
                        // Dismissed only while still added to the fragment manager.
                        if (progressDialog.isAdded())
                            progressDialog.dismiss();
                        if (!success)
                        {
                            GoogleDriveUploader.getInstance(SettingsActivity.this).onAccountPicked(null);
                        }
                        refreshSettings();
                    }
                });
                return;
            }
            case 8:
                // Null data, as from a cancelled picker, falls through to break and changes
                // nothing.
                if (data != null)
                {
                    GoogleDriveUploader.getInstance(this).onAccountPicked(data);
                    final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(getSupportFragmentManager(), null, null);
                    GoogleDriveUploader driveUploader = GoogleDriveUploader.getInstance(this);
                    driveUploader.verifyAuthAsync(new GoogleDriveUploader.AuthCallback() {
                        @Override
                        public void onAuthChecked(UserRecoverableAuthException ex, boolean success)
                        {
                            if (progressDialog.isAdded())
                                progressDialog.dismiss();
                            if (ex != null)
                            {
                                // The exception means the user must grant access. Its intent is
                                // launched as request 9, whose result re-runs verification.
                                startActivityForResult(ex.getIntent(), 9);
                            } else {
                                if (!success)
                                {
                                    GoogleDriveUploader.getInstance(SettingsActivity.this).onAccountPicked(null);
                                }
                            }
                            refreshSettings();
                        }
                    });
                    return;
                }
                break;
        }
    }

    private void handleOAuthIntent()
    {
        Uri uri = getIntent().getData();
        if (uri == null)
        {
            return;
        }
        String oauthToken = uri.getQueryParameter("oauth_token");
        String oauthVerifier = uri.getQueryParameter("oauth_verifier");
        // Acts only when both oauth_token and oauth_verifier are present, yet only the verifier is
        // passed on.
        if (oauthToken != null && oauthVerifier != null)
        {
            TumblrApi.requestAccessToken(oauthVerifier, new OAuthTokenCallback(this, this));
        }
    }

    public void onPasscodeChanged()
    {
        refreshSettings();
    }

    /**
     * Set in onCreate and nulled in onDestroy; refreshSettings checks for null.
     */
    SettingsFragment settingsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display the fragment as the main content.
        settingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, settingsFragment)
                .commit();
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.settings);

        // Handles a launch that carries the OAuth redirect URI.
        handleOAuthIntent();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up just finishes, returning any result already set to the caller.
                finish();
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because handleOAuthIntent reads getIntent, which would otherwise
        // still return the old intent.
        setIntent(intent);
        handleOAuthIntent();
    }

    @Override
    public void onDestroy()
    {
        settingsFragment = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Completes Dropbox auth when returning from the flow started in startSignIn, then clears
        // the flag so later resumes skip it.
        if (awaitingAuth)
        {
            DropboxUploader.getInstance(this).completeAuth();
            awaitingAuth = false;
        }
    }

}
