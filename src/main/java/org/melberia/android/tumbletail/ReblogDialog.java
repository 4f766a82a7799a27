/*
 * Collects the settings for reblogging one post and hands them to MainActivity.reblog. show stores
 * the Post in the arguments under "post". onCreateDialog builds the destination list from every
 * blog of every stored account, preselects the pair saved under "ReblogToAccount" and
 * "ReblogToBlog", fills the tags from the post, and checks the state saved under "reblog_state".
 * The chosen destination lives in a one-element array that the list listener and the reblog button
 * share. The button looks up the account and blog objects again by name before calling reblog.
 */
package org.melberia.android.tumbletail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import app.tumblr.timeline.Account;
import app.tumblr.timeline.AccountBlog;
import app.tumblr.timeline.TumblrApi;
import app.tumblr.timeline.Post;

public class ReblogDialog extends androidx.fragment.app.DialogFragment
{
    /**
     * Post must be Parcelable; the tag "reblog_detail" names this fragment in the activity's
     * fragment manager.
     */
    public static void show(MainActivity activity, Post post) {
        ReblogDialog dialog = new ReblogDialog();

        Bundle args = new Bundle();
        args.putParcelable("post", post);
        dialog.setArguments(args);

        dialog.show(activity.getSupportFragmentManager(), "reblog_detail");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getActivity() instanceof MainActivity) {
            final MainActivity activity = (MainActivity) getActivity();
            final Post post = getArguments().getParcelable("post");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(StringResourceIds.stringReblogTitle);
            builder.setCancelable(true);

            // Index of the preselected destination. It stays 0, the first blog listed, when no
            // saved account/blog pair matches.
            int current = 0;

            final String reblogToAccount = PreferenceManager.getDefaultSharedPreferences(activity).getString("ReblogToAccount", "");
            final String reblogToBlog = PreferenceManager.getDefaultSharedPreferences(activity).getString("ReblogToBlog", "");

            // ### Blog Destination selection
            final ArrayList<Account> accounts = TumblrApi.getAccounts(activity);
            // Each entry is a Bundle that holds only the account and blog names; the reblog button
            // turns these names back into objects.
            final ArrayList<Bundle> blogs = new ArrayList<Bundle>();

            // Flattens accounts and their blogs in order. For example, account A with blogs a1 and
            // a2 plus account B with b1 gives a1 at 0, a2 at 1 and b1 at 2. On a match, size() - 1
            // is the index of the entry just added, and if several entries match, the last one
            // wins.
            for (Account a : accounts) {
                ArrayList<AccountBlog> bls = a.getBlogs(activity);
                for (AccountBlog b : bls) {
                    Bundle o = new Bundle();
                    o.putString("Account", a.name);
                    o.putString("Blog", b.name);

                    blogs.add(o);

                    if (reblogToAccount.equals(a.name) && reblogToBlog.equals(b.name)) {
                        current = blogs.size() - 1;
                    }
                }
            }

            // single-element holder so the list listener can update the selection
            final Bundle[] selectedHolder = new Bundle[1];
            // Seeded with the preselected entry so that pressing reblog without touching the list
            // still has a destination.
            selectedHolder[0] = blogs.get(current);

            // Labels are index-aligned with blogs, so the index passed to the click listener
            // points to the matching Bundle.
            CharSequence[] destBlogs = new CharSequence[blogs.size()];
            for (int i = 0; i < blogs.size(); i++) {
                Bundle o = blogs.get(i);
                // An entry with a null account name gets the unknown-account label, so the list
                // never shows "null / blog".
                if (o.getString("Account") != null) {
                    destBlogs[i] = o.getString("Account") + " / " + o.getString("Blog");
                } else {
                    destBlogs[i] = getString(StringResourceIds.stringUnknownAccount);
                }
            }

            LinearLayout top = new LinearLayout(activity);
            top.setOrientation(LinearLayout.VERTICAL);

            // If this field is left empty, the title is sent as null (see the reblog button).
            final EditText titleInput = new EditText(activity);
            titleInput.setInputType(InputType.TYPE_CLASS_TEXT);
            titleInput.setHint(StringResourceIds.stringPostTitleHint);
            top.addView(titleInput);

            final EditText tagsInput = new EditText(activity);
            tagsInput.setInputType(InputType.TYPE_CLASS_TEXT);
            tagsInput.setHint(StringResourceIds.stringTagsHint);
            // Prefilled so the reblog keeps the post's tags unless the user edits them.
            tagsInput.setText(post.getTagsCsv());
            top.addView(tagsInput);

            final RadioGroup stateCheck = new RadioGroup(activity);

            RadioButton statePublished = new RadioButton(activity);
            statePublished.setText(StringResourceIds.stringStatePublished);
            // Fixed ids 1, 2 and 3 link each button to a state. The reblog button maps the checked
            // id back using the same numbers, so both places must change together.
            statePublished.setId(1);
            stateCheck.addView(statePublished);

            RadioButton stateDraft = new RadioButton(activity);
            stateDraft.setText(StringResourceIds.stringStateDraft);
            stateDraft.setId(2);
            stateCheck.addView(stateDraft);

            RadioButton stateQueue = new RadioButton(activity);
            stateQueue.setText(StringResourceIds.stringStateQueue);
            stateQueue.setId(3);
            stateCheck.addView(stateQueue);

            // Any stored value other than "draft" or "queue", including the default "published",
            // checks Published.
            String state = PreferenceManager.getDefaultSharedPreferences(activity).getString("reblog_state", "published");
            if (state.equals("draft")) {
                stateCheck.check(2);
            } else if (state.equals("queue")) {
                stateCheck.check(3);
            } else {
                stateCheck.check(1);
            }

            top.addView(stateCheck);

            builder.setView(top);

            // which is the tapped row. The range check leaves selectedHolder unchanged for any
            // index outside the list, and a single-choice tap does not close the dialog.
            builder.setSingleChoiceItems(destBlogs, current, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which >= 0 && which < blogs.size()) {
                        Bundle o = blogs.get(which);
                        selectedHolder[0] = o;
                    }
                }
            });

            //############### DIALOG BUTTONS ###############
            builder.setPositiveButton(StringResourceIds.stringReblogTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // If the fragment has lost its activity by the time of the click, nothing is
                    // reblogged.
                    if (!(getActivity() instanceof MainActivity)) {
                        return;
                    }

                    Bundle selected = selectedHolder[0];

                    String account = selected.getString("Account");
                    String blog = selected.getString("Blog");
                    String title = titleInput.getText().toString();
                    String tags = tagsInput.getText().toString();

                    // Empty title and tags are sent as null instead of empty strings.
                    if (title.isEmpty()) {
                        title = null;
                    }

                    if (tags.isEmpty()) {
                        tags = null;
                    }

                    String state = "published";
                    // Id 2 gives "draft", 3 gives "queue" and 4 gives "private"; any other id,
                    // including 1, keeps "published".
                    switch (stateCheck.getCheckedRadioButtonId()) {
                        case 2:
                            state = "draft";
                            break;
                        case 3:
                            state = "queue";
                            break;
                        case 4:
                            state = "private";
                            break;
                    }

                    // Looked up by name at click time; reblog receives the chosen blog's host name
                    // as its target, along with the Account.
                    Account acc = TumblrApi.getAccount(getActivity(), account);
                    AccountBlog blogObj = acc.getBlogByName(getActivity(), blog);
                    String blogName = blogObj.getHostName();

                    ((MainActivity) (getActivity())).reblog(post, title, tags, state, false, blogName, acc, null);
                }
            });

            builder.setNegativeButton(StringResourceIds.stringCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            return builder.create();
        }

        // Returned when the host is not a MainActivity, as in the other dialogs.
        return null;
    }
}
