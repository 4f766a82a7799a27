/*
 * Shows a spinner dialog that the user cannot dismiss. newInstance stores the optional title and
 * message, shows the dialog under a fixed tag and returns it so the caller can dismiss it when the
 * work ends.
 */
package app.core;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

public class ProgressDialogFragment extends DialogFragment {
    public static ProgressDialogFragment newInstance(FragmentManager dialogManager, String title, String message) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle arg = new Bundle();
        if (title != null) {
            arg.putString("title", title);
        }
        if (message != null) {
            arg.putString("message", message);
        }
        dialog.setArguments(arg);
        dialog.show(dialogManager, "ProgressDialogFragment");
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = getArguments().getString("title");
        String message = getArguments().getString("message");

        ProgressDialog prog = new ProgressDialog(getActivity());
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (title != null) {
            prog.setTitle(title);
        }
        if (message != null) {
            prog.setMessage(message);
        }
        // setCancelable on the fragment blocks the back button and setCanceledOnTouchOutside
        // blocks taps outside, so only code can close it.
        setCancelable(false);
        prog.setCanceledOnTouchOutside(false);
        return prog;
    }
}
