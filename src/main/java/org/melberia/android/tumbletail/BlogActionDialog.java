/*
 * Asks how to open a blog and forwards the answer to MainActivity.openBlog: confirm passes true,
 * the neutral button passes false, and cancel only closes the dialog. show puts the Blog into the
 * fragment arguments under "blog", and onCreateDialog reads it back from there, so the blog is
 * still available when the fragment manager recreates the fragment.
 */
package org.melberia.android.tumbletail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.tumblr.timeline.Blog;

public class BlogActionDialog extends androidx.fragment.app.DialogFragment
{
    /**
     * Blog must be Parcelable, and the "blog" key must match the one read in onCreateDialog.
     */
    public static void show(final MainActivity activity, final Blog blog) {
        BlogActionDialog dialog = new BlogActionDialog();

        Bundle args = new Bundle();
        args.putParcelable("blog", blog);
        dialog.setArguments(args);

        dialog.show(activity.getSupportFragmentManager(), "searhc");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getActivity() instanceof MainActivity) {
            final MainActivity activity = (MainActivity) getActivity();
            final Blog blog = getArguments().getParcelable("blog");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setTitle(StringResourceIds.stringDialogTitle);

            builder.setNegativeButton(StringResourceIds.stringCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.setPositiveButton(StringResourceIds.stringConfirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Checked again at click time because the fragment may have lost its activity
                    // after the dialog was built.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity)(getActivity())).openBlog(blog, true);
                    }
                }
            });
            builder.setNeutralButton(StringResourceIds.stringNeutralAction, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity)(getActivity())).openBlog(blog, false);
                    }
                }
            });

            return builder.create();
        }

        // Reached when the host is not a MainActivity, or when getActivity() is null, because
        // instanceof is false for null.
        return null;
    }
}
