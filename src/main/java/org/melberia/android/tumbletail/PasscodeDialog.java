/*
 * Prompts for a passcode in a masked field and, on save, stores it in the default shared
 * preferences under "passcode_lock", then calls onPasscodeChanged on the hosting SettingsActivity.
 * The keyboard is requested once the dialog is on screen, and a touch outside does not close the
 * dialog. Cancel leaves the stored value as it was.
 */
package org.melberia.android.tumbletail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PasscodeDialog  extends androidx.fragment.app.DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(getActivity());
        // The password variation only works when combined with TYPE_CLASS_TEXT; with both set, the
        // typed characters are masked.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(StringResourceIds.stringPasscodeHint);
        layout.addView(input);
        builder.setView(layout);

        builder.setNegativeButton(StringResourceIds.stringCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
        });
        builder.setPositiveButton(StringResourceIds.stringPasscodeSave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String passcode = input.getText().toString();
                    // An empty entry writes nothing and does not notify the activity, so the
                    // previous passcode stays, although the dialog still closes.
                    if (!passcode.isEmpty()) {
                        // commit() writes synchronously, so the new value is already stored when
                        // onPasscodeChanged runs. If the host is not a SettingsActivity, the cast
                        // throws after the commit and the catch below swallows the exception.
                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putString("passcode_lock", passcode)
                                .commit();
                        ((SettingsActivity) (getActivity())).onPasscodeChanged();
                    }

                    return;
                } catch (Exception e) {
                }
            }
        });

        Dialog dialog = builder.create();
        // This blocks only outside touches; back and the cancel button still close the dialog.
        dialog.setCanceledOnTouchOutside(false);

        // showSoftInput is called from the show listener because the field must be attached to a
        // visible window before the keyboard can open for it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, 0);
                } catch (Exception e) { }
            }
        });

        return dialog;
    }
}
