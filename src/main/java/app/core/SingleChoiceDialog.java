/*
 * Shows a list of radio items and reports the chosen index to a callback. show stores the item
 * strings as a JSON array together with the initial index and optional texts, and onCreateDialog
 * rebuilds the array. Tapping an item reports it and closes the dialog at once; the optional
 * negative button reports -1.
 */
package app.core;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class SingleChoiceDialog extends DialogFragment {

    /**
     * Not kept in the arguments, so a recreated dialog reports nothing.
     */
    private ItemCallback callback;

    public static void show(FragmentManager dialogManager, String tag, String title, String message,
            final List items, int initialItemIndex, String negativeText, ItemCallback callback) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();
        Bundle arg = new Bundle();
        if (title != null) {
            arg.putString("title", title);
        }
        if (message != null) {
            arg.putString("message", message);
        }
        if (negativeText != null) {
            arg.putString("negative", negativeText);
        }
        // Every element of items must be a String or the cast throws.
        arg.putString("items", new JSONArray() {
            {
                for (Iterator it = items.iterator(); it.hasNext();) {
                    put((String) it.next());
                }
            }
        }.toString());
        // An index of -1 shows the list with nothing checked.
        arg.putInt("selected_index", initialItemIndex);

        dialog.setArguments(arg);
        dialog.setCallback(callback);

        dialog.show(dialogManager, tag);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String negativeText = getArguments().getString("negative");
        String json = getArguments().getString("items");
        int currentIndex = getArguments().getInt("selected_index");

        String[] items;
        try {
            JSONArray jsonItems = new JSONArray(json);
            items = new String[jsonItems.length()];
            for (int i = 0; i < jsonItems.length(); ++i) {
                items[i] = jsonItems.getString(i);
            }
        } catch (Exception e) {
            items = new String[0];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // -1 stands for cancel and can never be a real item index. A recreated dialog
                    // has no callback.
                    if (callback != null) {
                        callback.onItemSelected(dialog, -1);
                    }
                }
            });
        }
        builder.setSingleChoiceItems(items, currentIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onItemSelected(dialog, which);
                }
                // The callback runs before the dismiss, so the dialog is still open while it
                // handles the choice.
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    public void setCallback(ItemCallback callback) {
        this.callback = callback;
    }

    public interface ItemCallback {
        void onItemSelected(DialogInterface dialog, int index);
    }
}
