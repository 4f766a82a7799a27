/*
 * Builds the settings screen from a preference resource and wires each entry to a click handler
 * that shows a choice or confirmation dialog, writes the chosen value to the default
 * SharedPreferences, then calls updateSummaries to redraw the summaries from stored state.
 * loadAccounts rebuilds the "accounts" category from TumblrApi's account list when the fragment is
 * created and after each removal, and starts a browser-based authorization for new accounts. Most
 * handlers first check that the host is a SettingsActivity, since their dialogs go through its
 * support FragmentManager and sign-in, sign-out and result calls go to it. Account removal,
 * thumbnail size changes and play_gifs clicks set the activity result to RESULT_OK with a
 * needs_reload extra.
 */
package org.melberia.android.tumbletail;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.util.ArrayList;
import java.util.List;

import app.core.MultiChoiceDialog;
import app.core.ProgressDialogFragment;
import app.core.SimpleDialog;
import app.core.SingleChoiceDialog;
import app.tumblr.timeline.Account;
import app.tumblr.timeline.TumblrApi;
import app.tumblr.timeline.AccountBlog;
import app.upload.DropboxUploader;
import app.upload.GoogleDriveUploader;

public class SettingsFragment extends PreferenceFragment {
	/**
	 * Returns the host's support FragmentManager for showing dialogs, or null when the fragment is
	 * not attached to a SettingsActivity; most callers check the host type before calling it.
	 */
	private FragmentManager getDialogManager() {
		if (getActivity() instanceof SettingsActivity) {
			return ((SettingsActivity) getActivity()).getSupportFragmentManager();
		}
		return null;
	}
	
	/**
	 * Rebuilds the accounts category: one entry per stored account that offers removal, followed
	 * by one entry that starts adding an account.
	 */
	public void loadAccounts() {
		final Activity activity = getActivity();

		PreferenceCategory accountsCategory = (PreferenceCategory) findPreference("accounts");
		// Clearing first lets this method be called again, after a removal, without leaving
		// duplicate entries.
		accountsCategory.removeAll();

		final ArrayList<Account> accounts = TumblrApi.getAccounts(activity);

		// Each listener captures its own final account, so the confirmation removes exactly the
		// account that was clicked.
		for (final Account account : accounts) {
			Preference accountItem = new Preference(activity);
			accountItem.setTitle(account.name);
			accountItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The host is checked again when the click arrives because the fragment may
					// have been detached since the entry was built.
					if (getActivity() instanceof SettingsActivity) {
						SimpleDialog.show(getDialogManager(), "remove_account",
							getString(StringResourceIds.stringRemoveAccountTitle),
							null, getString(StringResourceIds.stringRemoveAccount), getString(StringResourceIds.stringCancel),
							new SimpleDialog.DialogCallback() {
								@Override
								public void onNegative(DialogInterface dialog) {
								}
								@Override
								public void onPositive(DialogInterface dialog) {
									// The dialog's positive callback can arrive later, so the host
									// is rechecked before removing the account and rebuilding the
									// list.
									if (getActivity() instanceof SettingsActivity) {
										TumblrApi.removeAccount(getActivity(), account);
										loadAccounts();
										// The needs_reload extra with RESULT_OK is how the caller
										// of the settings screen learns that the account set
										// changed.
										Intent it = new Intent();
										it.putExtra("needs_reload", true);
										((SettingsActivity) getActivity()).setResult(Activity.RESULT_OK, it);
									}
								}
							});
					}
					// Returning false leaves the preference's own click handling to run after this
					// listener.
					return false;
				}
			});
			accountsCategory.addPreference(accountItem);
		}

		// The add-account entry is added after the loop, so it always sits last in the category,
		// below any accounts.
		Preference newAccountItem = new Preference(activity);
		newAccountItem.setTitle(StringResourceIds.stringAddAccount);
		newAccountItem.setSummary(StringResourceIds.stringAddAccountSummary);
		newAccountItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returning true here consumes the click without starting authorization when there
				// is no SettingsActivity host.
				if (!(getActivity() instanceof SettingsActivity))
					return true;

				// The progress dialog is created before the asynchronous request and dismissed in
				// the callback; if the fragment has been removed by then, it is left undismissed.
				final ProgressDialogFragment progress = ProgressDialogFragment.newInstance(getDialogManager(), null, null);
				TumblrApi.requestAuthorizationUrlAsync(new TumblrApi.LoginCallback() {

					@Override
					public void onResult(String url, Exception e) {
						// Once the screen is gone there is nothing to dismiss or show.
						if (!isAdded()) {
							return;
						}
						progress.dismiss();

						// A non-null URL is opened with ACTION_VIEW so the user can authorize in a
						// browser; a null URL, with or without an exception, falls back to the
						// LoginDialog.
						if (url != null) {
							Intent in = new Intent(Intent.ACTION_VIEW);
							in.setData(Uri.parse(url));
							startActivity(in);
						} else {
							if (e != null) {
								e.printStackTrace();
							}
							SettingsActivity.LoginDialog dialog = new SettingsActivity.LoginDialog();
							dialog.show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "login");
						}
					}
				});

				return false;
			}
		});
		accountsCategory.addPreference(newAccountItem);
	}

	/**
	 * Reads each stored setting and writes a readable summary onto its preference; it changes no
	 * stored values and returns at once without a SettingsActivity host.
	 */
	public void updateSummaries() {
		if (!(getActivity() instanceof SettingsActivity))
			return;

		final Context ctx = getActivity();

		PreferenceScreen reblogToPreferenceItem = (PreferenceScreen) findPreference("reblog_to");
		String reblogToAccountName = PreferenceManager.getDefaultSharedPreferences(ctx).getString("ReblogToAccount", "");
		String reblogToBlogName = PreferenceManager.getDefaultSharedPreferences(ctx).getString("ReblogToBlog", "");
		// Both names must be non-empty to show "account / blog"; a missing or empty value,
		// including after the entries are removed, shows the unknown-account text.
		if (reblogToAccountName.length() > 0 && reblogToBlogName.length() > 0)
			reblogToPreferenceItem.setSummary(reblogToAccountName + " / "
					+ reblogToBlogName);
		else
			reblogToPreferenceItem.setSummary(StringResourceIds.stringUnknownAccount);

		PreferenceScreen preferenceReblogState = (PreferenceScreen) findPreference("reblog_state");
		// A missing value is treated as "published", and any value other than "draft" or "queue"
		// also shows the published text.
		String reblogState = PreferenceManager.getDefaultSharedPreferences(ctx).getString("reblog_state", "published");
		String reblogStateSummary = getString(StringResourceIds.stringStatePublished);
		if (reblogState.equals("draft"))
			reblogStateSummary = getString(StringResourceIds.stringStateDraft);
		else if (reblogState.equals("queue"))
			reblogStateSummary = getString(StringResourceIds.stringStateQueue);
		preferenceReblogState.setSummary(reblogStateSummary);

		// The default of 106 matches the dialog's default selection; a stored size outside 80,
		// 106, 160 and 320 matches no case and leaves the summary unchanged.
		int thumbnailSize = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("thumbnail_size", 106);
		Preference pref = findPreference("thumbnail_size");
		switch (thumbnailSize) {
			case 80: pref.setSummary(StringResourceIds.stringThumbnailSize80); break;
			case 106: pref.setSummary(StringResourceIds.stringThumbnailSize106); break;
			case 160: pref.setSummary(StringResourceIds.stringThumbnailSize160); break;
			case 320: pref.setSummary(StringResourceIds.stringThumbnailSize320); break;
		}

		// The Dropbox, Google Drive and save destination entries may be absent from the resource,
		// so each is null-checked before use.
		Preference dropboxPref = findPreference("save_dropbox");
		if (dropboxPref != null) {
			if (DropboxUploader.getInstance(getActivity()).isLinked())
				dropboxPref.setSummary(StringResourceIds.stringEnabled);
			else
				dropboxPref.setSummary("");
		}
		
		Preference googleDrivePref = findPreference("save_googledrive");
		if (googleDrivePref != null) {
			if (GoogleDriveUploader.getInstance(getActivity()).isSignedIn())
				googleDrivePref.setSummary(StringResourceIds.stringEnabled);
			else
				googleDrivePref.setSummary("");
		}

		Preference passcodePref = findPreference("passcodelock");
		// Any stored passcode_lock string, even an empty one, counts as enabled; only an absent
		// key shows a blank summary.
		if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("passcode_lock", null) != null)
			passcodePref.setSummary(StringResourceIds.stringEnabled);
		else
			passcodePref.setSummary("");
		
		Preference savingDestPref = findPreference("save_dest");
		if (savingDestPref != null) {
			savingDestPref.setSummary(SaveDestination.getSelectedNamesText(getActivity()));
		}

		// The version summary comes from the installed package's versionName; if the lookup
		// throws, the summary is left as it was.
		PackageManager manager = ctx.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			String version = info.versionName;
			Preference versionPreferenceItem = findPreference("about_version");
			versionPreferenceItem.setSummary(version);
		} catch (Exception e) {
		}
	}

	/**
	 * Inflates the preference resource, attaches a click listener to each entry that needs one,
	 * then fills the accounts category; the summaries are filled later in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(StyleResourceIds.settingsPreferences);

		Preference dropboxPreferenceItem = findPreference("save_dropbox");
		if (dropboxPreferenceItem != null) {
			dropboxPreferenceItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// A linked uploader leads to a sign-out confirmation; an unlinked one starts
					// sign-in directly through the host.
					if (DropboxUploader.getInstance(getActivity()).isLinked()) {
						SimpleDialog.show(getDialogManager(), "DropboxLogout",
								getActivity().getString(StringResourceIds.stringLogoutTitle),
								null, getActivity().getString(StringResourceIds.stringLogout),
								getActivity().getString(StringResourceIds.stringCancel),
								new SimpleDialog.DialogCallback() {
									@Override
									public void onPositive(DialogInterface dialog) {
										if (getActivity() instanceof SettingsActivity) {
											((SettingsActivity) getActivity()).signOut();
											updateSummaries();
										}
									}
									@Override
									public void onNegative(DialogInterface dialog) {}
								});
					} else if (getActivity() instanceof SettingsActivity) {
						((SettingsActivity) getActivity()).startSignIn();
						// The summary is refreshed right after starting sign-in, and again by
						// onResume when the fragment returns to the foreground.
						updateSummaries();
					}
					return false;
				}
			});
		}
		
		Preference googleDrivePreferenceItem = findPreference("save_googledrive");
		if (googleDrivePreferenceItem != null) {
			googleDrivePreferenceItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Mirrors the Dropbox entry: a signed-in account is offered sign-out,
					// otherwise the host's account picker is started.
					if (GoogleDriveUploader.getInstance(getActivity()).isSignedIn()) {
						SimpleDialog.show(getDialogManager(), "GoogleLogout",
								getActivity().getString(StringResourceIds.stringLogoutTitle),
								null, getActivity().getString(StringResourceIds.stringLogout),
								getActivity().getString(StringResourceIds.stringCancel),
								new SimpleDialog.DialogCallback() {
									@Override
									public void onPositive(DialogInterface dialog) {
										if (getActivity() instanceof SettingsActivity) {
											((SettingsActivity) getActivity()).clearAccount();
											updateSummaries();
										}
									}
									@Override
									public void onNegative(DialogInterface dialog) {}
								});
					} else if (getActivity() instanceof SettingsActivity) {
						((SettingsActivity) getActivity()).startAccountPicker();
						updateSummaries();
					}
					return false;
				}
			});
		}

		PreferenceScreen preferenceReblogState = (PreferenceScreen) findPreference("reblog_state");
		preferenceReblogState.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (!(getActivity() instanceof SettingsActivity))
					return true;

				// Items are listed in the order published, draft, queue, so a dialog index maps
				// straight to a stored value.
				List<String> items = new ArrayList<String>();
				items.add(getString(StringResourceIds.stringStatePublished));
				items.add(getString(StringResourceIds.stringStateDraft));
				items.add(getString(StringResourceIds.stringStateQueue));

				// Preselects the stored state, for example "queue" gives index 2; a missing or
				// unrecognized value preselects 0, published.
				int selectedItem = 0;
				String reblogState = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("reblog_state", "published");
				if (reblogState.equals("draft"))
					selectedItem = 1;
				else if (reblogState.equals("queue"))
					selectedItem = 2;

				SingleChoiceDialog.show(((FragmentActivity) getActivity()).getSupportFragmentManager(),
						"ReblogStateDialogFragment", getString(StringResourceIds.stringReblogStateTitle), null,
						items, selectedItem, getString(StringResourceIds.stringCancel),
						new SingleChoiceDialog.ItemCallback() {
							@Override
							public void onItemSelected(DialogInterface dialog, int which) {
								if (getActivity() instanceof SettingsActivity) {
									String newState = null;
									// Any index outside 0 to 2, such as a cancel, leaves newState
									// null, so nothing is written.
									switch (which) {
									case 0:
										newState = "published";
										break;
									case 1:
										newState = "draft";
										break;
									case 2:
										newState = "queue";
										break;
									}

									if (newState != null) {
										PreferenceManager.getDefaultSharedPreferences(getActivity())
												.edit().putString("reblog_state", newState).commit();

										updateSummaries();
									}
								}
							}
						});
				return false;
			}
		});

		final PreferenceScreen preferenceReblogTo = (PreferenceScreen) findPreference("reblog_to");
		preferenceReblogTo.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (!(getActivity() instanceof SettingsActivity))
					return true;

				// Gathers every blog of every account into one list of records so the dialog index
				// can be mapped back to an account and blog pair.
				List<Account> accounts = TumblrApi.getAccounts(getActivity());

				String reblogToAccountName = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("ReblogToAccount", "");
				String reblogToBlogName = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("ReblogToBlog", "");

				final ArrayList<Bundle> records = new ArrayList<Bundle>();

				// The first entry (no account) clears the reblog target
				records.add(new Bundle());

				// Example: accounts A with blogs x and y and B with blog z, and stored B / z, give
				// records [none, A/x, A/y, B/z] and selectIndex 3; a stored pair that no longer
				// exists leaves 0, the no-account entry.
				int selectIndex = 0;
				for (Account account: accounts) {
					List<AccountBlog> blogs = account.getBlogs(getActivity());
					for (AccountBlog blog: blogs) {
						Bundle record = new Bundle();
						record.putString("Account", account.name);
						record.putString("Blog", blog.name);
						records.add(record);
						if (reblogToAccountName.equals(account.name) && reblogToBlogName.equals(blog.name)) {
							selectIndex = records.size() - 1;
						}
					}
				}

				List<String> items = new ArrayList<String>();

				// The list of titles is built in the same order as records, keeping indexes
				// aligned with it.
				for (int i = 0; i < records.size(); i++) {
					Bundle record = records.get(i);

					String title;
					if (record.getString("Account") != null)
						title = record.getString("Account") + " / " + record.getString("Blog");
					else
						title = getString(StringResourceIds.stringUnknownAccount);
					items.add(title);
				}

				SingleChoiceDialog.show(((FragmentActivity) getActivity()).getSupportFragmentManager(),
						"ReblogToDialogFragment", getString(StringResourceIds.stringReblogToTitle), null,
						items, selectIndex, getString(StringResourceIds.stringCancel),
						new SingleChoiceDialog.ItemCallback() {
							@Override
							public void onItemSelected(DialogInterface dialog, int which) {
								// A negative index is skipped, so nothing is written.
								if (which >= 0) {
									if (getActivity() instanceof SettingsActivity) {
										Bundle record = records.get(which);
										SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
										// Choosing the first, empty record removes both keys
										// rather than storing empty strings, which updateSummaries
										// then shows as the unknown account.
										if (record.getString("Account") != null) {
											editor.putString("ReblogToAccount",record.getString("Account"));
											editor.putString("ReblogToBlog", record.getString("Blog"));
										} else {
											editor.remove("ReblogToAccount");
											editor.remove("ReblogToBlog");
										}
										editor.commit();

										updateSummaries();
									}
								}
							}
						});
				return false;
			}
		});

		final PreferenceScreen thumbnailSize = (PreferenceScreen) findPreference("thumbnail_size");
		thumbnailSize.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (!(getActivity() instanceof SettingsActivity))
					return true;

				List<String> items = new ArrayList<String>();
				items.add(getString(StringResourceIds.stringThumbnailSize80));
				items.add(getString(StringResourceIds.stringThumbnailSize106));
				items.add(getString(StringResourceIds.stringThumbnailSize160));
				items.add(getString(StringResourceIds.stringThumbnailSize320));

				// Stored sizes 80, 106, 160 and 320 map to indexes 0 to 3; any other stored size
				// preselects index 0.
				int selectedItem = 0;
				int thumbSize = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("thumbnail_size", 106);
				switch (thumbSize) {
					case 80: selectedItem = 0; break;
					case 106: selectedItem = 1; break;
					case 160: selectedItem = 2; break;
					case 320: selectedItem = 3; break;
				}

				SingleChoiceDialog.show(((FragmentActivity) getActivity()).getSupportFragmentManager(),
						"ReblogStateDialogFragment", getString(StringResourceIds.stringThumbnailSizeTitle), null,
						items, selectedItem, getString(StringResourceIds.stringCancel),
						new SingleChoiceDialog.ItemCallback() {
							@Override
							public void onItemSelected(DialogInterface dialog, int which) {
								if (getActivity() instanceof SettingsActivity) {
									// An index of -1 writes nothing; an index past 3 keeps the
									// initial size of 80.
									if (which != -1) {
										int newSize = 80;
										switch (which) {
											case 0: newSize = 80; break;
											case 1: newSize = 106; break;
											case 2: newSize = 160; break;
											case 3: newSize = 320; break;
										}

										// The reload result is set before the new size is saved;
										// both happen for every accepted choice, even when the
										// size is unchanged.
										Intent intent = new Intent();
										intent.putExtra("needs_reload", true);
										((SettingsActivity) getActivity()).setResult(Activity.RESULT_OK, intent);

										PreferenceManager.getDefaultSharedPreferences(getActivity())
												.edit().putInt("thumbnail_size", newSize).commit();

										updateSummaries();
									}
								}
							}
						});
				return false;
			}
		});
		
		Preference playGifs = findPreference("play_gifs");
		playGifs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Unlike the other handlers, the result is set without checking the host type, and
				// returning false lets the preference's own click handling run.
				Intent intent = new Intent();
				intent.putExtra("needs_reload", true);
				((SettingsActivity) getActivity()).setResult(Activity.RESULT_OK, intent);
				
				return false;
			}
		});

		PreferenceScreen licenseItem = (PreferenceScreen) findPreference("license");
		licenseItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Activity activity = getActivity();
				if (!(activity instanceof SettingsActivity))
					return true;

				// Opens the open-source licenses screen from the Play Services oss-licenses
				// library.
				Intent intent = new Intent(activity, OssLicensesMenuActivity.class);
				activity.startActivity(intent);
				return false;
			}
		});

		PreferenceScreen passcodeLockItem = (PreferenceScreen) findPreference("passcodelock");
		passcodeLockItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (!(getActivity() instanceof SettingsActivity))
					return true;

				// With no passcode stored, the PasscodeDialog is shown to set one; otherwise a
				// confirmation turns the lock off by removing the key.
				if (PreferenceManager.getDefaultSharedPreferences(
						getActivity()).getString("passcode_lock", null) == null) {
					PasscodeDialog fragment = new PasscodeDialog();
					fragment.show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "passcode_lock");
				} else {
					SimpleDialog.show(getDialogManager(), "passcode",
							getString(StringResourceIds.stringPasscodeOffTitle),
							null, getString(StringResourceIds.stringPasscodeSave),
							getString(StringResourceIds.stringCancel),
							new SimpleDialog.DialogCallback() {
								@Override
								public void onNegative(DialogInterface dialog) {
								}
								@Override
								public void onPositive(DialogInterface dialog) {
									// The key is removed, not set to an empty string, because
									// updateSummaries treats any stored value as enabled.
									PreferenceManager.getDefaultSharedPreferences(getActivity())
										.edit().remove("passcode_lock").commit();
									updateSummaries();
								}
							});
				}

				return false;
			}
		});

		PreferenceScreen supportPreferenceItem = (PreferenceScreen) findPreference("about_support");
		supportPreferenceItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (!(getActivity() instanceof SettingsActivity))
					return true;

				// Opening the page is wrapped so a missing browser or a failed launch is ignored
				// without an error shown.
				try {
					Intent in = new Intent(Intent.ACTION_VIEW);
					in.setData(Uri.parse("https://support.example/forum"));
					startActivity(in);
				} catch (Exception e) {

				}
				return false;
			}
		});

		PreferenceScreen aboutPreferenceItem = (PreferenceScreen) findPreference("about_melberia");
		aboutPreferenceItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (!(getActivity() instanceof SettingsActivity))
					return true;

				// Same pattern as the support entry: a failed view intent is ignored.
				try {
					Intent in = new Intent(Intent.ACTION_VIEW);
					in.setData(Uri.parse("http://developer.example"));
					startActivity(in);
				} catch (Exception e) {

				}
				return false;
			}
		});

		PreferenceScreen privacyPolicyItem = (PreferenceScreen) findPreference("privacy_policy");
		if (privacyPolicyItem != null) {
			privacyPolicyItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (!(getActivity() instanceof SettingsActivity))
						return true;

					// Same pattern as the other links; the entry may be absent from the resource,
					// hence the null check.
					try {
						Intent in = new Intent(Intent.ACTION_VIEW);
						in.setData(Uri.parse("http://developer.example/app_privacy_policy"));
						startActivity(in);
					} catch (Exception e) {

					}
					return false;
				}
			});
		}
		
		PreferenceScreen savingDestPreference = (PreferenceScreen) findPreference("save_dest");
		if (savingDestPreference != null) {
			savingDestPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (!(getActivity() instanceof SettingsActivity))
						return true;
					
					// The destinations list is kept final so the callback can pair its checked
					// flags with it by index; the display names and flags are assumed to follow
					// the same order.
					final List<String> destinations = SaveDestination.getAvailableDestinations(getActivity());
					List<String> items = SaveDestination.getDisplayNames(getActivity());
					List<Boolean> checked = SaveDestination.getSelectedFlags(getActivity());
					
					MultiChoiceDialog.show(getDialogManager(),
							"save_dest", getString(StringResourceIds.stringSaveDestTitle),
							null, items, checked,
							new MultiChoiceDialog.ChoiceCallback() {
								@Override
								public void onChoices(DialogInterface dialog, boolean[] checked) {
									// A null array means the dialog ended without choices, and
									// nothing is saved.
									if (checked == null) {
										return;
									} else if (!(getActivity() instanceof SettingsActivity)) {
										return;
									}
									
									// At least one destination must stay selected; the first
									// checked flag found triggers saving the whole array.
									for (boolean ch : checked) {
										if (ch) {
											SaveDestination.saveCheckedDestinations(getActivity(), destinations, checked);
											updateSummaries();
											return;
										}
									}
									
									// Nothing checked
									SimpleDialog.show(getDialogManager(), "no_save_dest",
										getString(StringResourceIds.stringNoSaveDest),
										null, getString(StringResourceIds.stringPasscodeSave),
										null,
										new SimpleDialog.DialogCallback() {
											@Override
											public void onNegative(DialogInterface dialog) {}
											@Override
											public void onPositive(DialogInterface dialog) {}
										});
								}
							});
					
					return false;
				}
			});
		}
		
		PreferenceScreen fullVersionPreference = (PreferenceScreen) findPreference("get_full_version");
		if (fullVersionPreference != null) {
			fullVersionPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (!(getActivity() instanceof SettingsActivity))
						return true;
					
					try {
						// Opens the app's store listing through the market scheme; a failed
						// launch, for example with no store app, is ignored.
						Uri uri = Uri.parse("market://details?id=org.melberia.android.tumbletail");
						Intent in = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(in);
					} catch (Exception e) {

					}
					
					return false;
				}
			});
		}
		
		// The accounts are loaded last, after the preference resource has been inflated, because
		// loadAccounts looks up the accounts category in it.
		loadAccounts();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Summaries are refreshed each time the fragment resumes, which picks up state changed
		// while other screens, such as the browser or a sign-in flow, were in front.
		updateSummaries();
	}
}
