/*
 * Shows an alert with an optional title, message and up to two buttons, passing button clicks to a
 * DialogCallback. show takes arbitrary labels; showMessage and showException build a one-button
 * dialog whose button just dismisses it, and showException turns an exception into the message
 * text. Each entry point stores text in the fragment arguments and adds the fragment through a
 * transaction, and onCreateDialog builds the AlertDialog from those arguments.
 */
package app.core;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.EventListener;

import org.melberia.android.tumbletail.MenuResourceIds;
import org.melberia.android.tumbletail.StringResourceIds;

public class SimpleDialog extends DialogFragment {
    private DialogCallback callback = null;
    /**
     * Every dialog from this class is added under this one tag.
     */
    private static String TAG = "SimpleDialogFragmentError";

    public interface DialogCallback extends EventListener {
        void onPositive(DialogInterface dialog);
        void onNegative(DialogInterface dialog);
    }

    public static void show(FragmentManager dialogManager, String tag, String title, String message, String positive, String negative, DialogCallback callback) {
        SimpleDialog dialog = new SimpleDialog();
        Bundle arg = new Bundle();
        if (title != null) {
            arg.putString("title", title);
        }
        if (message != null) {
            arg.putString("message", message);
        }
        if (positive != null) {
            arg.putString("positive", positive);
        }
        if (negative != null) {
            arg.putString("negative", negative);
        }
        dialog.setArguments(arg);
        dialog.setCallback(callback);

        FragmentTransaction transaction = dialogManager.beginTransaction();
        transaction.add(dialog, TAG);
        // commit schedules the transaction, so the dialog appears after the current main-thread
        // work finishes.
        transaction.commit();

    }
    /**
     * Shows only a title and one button labelled with the stringPasscodeSave text; the button
     * dismisses the dialog.
     */
    public static void showMessage(Context context, FragmentManager dialogManager, String title) {
        final SimpleDialog dialog = new SimpleDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("positive", context.getString(StringResourceIds.stringPasscodeSave));
        dialog.setArguments(bundle);
        dialog.setCallback(new DialogCallback() {
            @Override
            public void onPositive(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }

            @Override
            public void onNegative(DialogInterface dialogInterface) {
            }
        });
        FragmentTransaction transaction = dialogManager.beginTransaction();
        transaction.add(dialog, TAG);
        transaction.commit();
    }
    public static void showException(Context context, FragmentManager dialogManager, String title, Exception e) {
        String message = null;

        if (e instanceof ApiException) {
            ApiException ae = (ApiException)e;
            // Example: an ApiException with status 404 and an empty message shows the
            // stringErrorStatus text followed by "404".
            if (TextUtils.isEmpty(ae.message)) {
                message = context.getString(StringResourceIds.stringErrorStatus) + ae.status;
            } else {
                message = ae.message;
            }
        } else if (e != null) {
            try {
                message = e.toString();
            } catch (Exception e1) {
            }
        }
        final SimpleDialog dialog = new SimpleDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("positive", context.getString(StringResourceIds.stringPasscodeSave));
        dialog.setArguments(bundle);
        dialog.setCallback(new DialogCallback() {
            @Override
            public void onPositive(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }

            @Override
            public void onNegative(DialogInterface dialogInterface) {

            }
        });
        FragmentTransaction transaction = dialogManager.beginTransaction();
        transaction.add(dialog, TAG);
        transaction.commit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String positive = getArguments().getString("positive");
        String negative = getArguments().getString("negative");

        // Every dialog carries the same icon.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setIcon(MenuResourceIds.dialogIcon);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        // A button exists only when its label was given, so a dialog from show with no labels has
        // no buttons.
        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The callback field is not saved with the args, so it is null if the dialog
                    // is recreated; then the button only closes the dialog.
                    if (callback != null) {
                        callback.onPositive(dialog);
                    }
                }
            });
        }

        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (callback != null) {
                        callback.onNegative(dialog);
                    }
                }
            });
        }
        return builder.create();
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

}
