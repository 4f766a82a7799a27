/*
 * Shows a dialog with a checkbox list and hands the final ticks to a callback. show packs the
 * titles and their initial states into a JSON string argument, and onCreateDialog unpacks it into
 * parallel arrays for the checkbox list. Each tick writes into one shared array. The positive
 * button passes that array to the callback and the negative button passes null.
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

import org.melberia.android.tumbletail.StringResourceIds;
import org.json.JSONArray;
import org.json.JSONObject;

public class MultiChoiceDialog extends DialogFragment {
    /**
     * Not kept in the arguments, so it is null after the dialog is recreated and the buttons then
     * report nothing.
     */
    private ChoiceCallback callback;

    public static void show(FragmentManager dialogManager, String tag, String title, String message,
        final List items, final List selected, ChoiceCallback callback) {
        MultiChoiceDialog dialog = new MultiChoiceDialog();
        Bundle arg = new Bundle();
        arg.putString("title", title);
        if (message != null) {
            arg.putString("message", message);
        }
        try {
            // Example: items ["A","B"] with selected [true,false] becomes
            // [{"title":"A","selected":true},{"title":"B","selected":false}].
            arg.putString("items", new JSONArray() {
                {
                    for (Iterator it = items.iterator(); it.hasNext();) {
                        final String item = (String)it.next();
                        put(new JSONObject() {
                            {
                                put("title", item);
                                // The flag is found by indexOf, so duplicate titles all take the
                                // first one's flag; selected must hold a Boolean at every index of
                                // items.
                                put("selected", ((Boolean)selected.get(items.indexOf(item))).booleanValue());
                            }
                        });
                    }
                }
            }.toString());
        } catch (Exception e1) {
        }

        // If building the JSON failed, "items" is absent and onCreateDialog shows an empty list.
        dialog.setArguments(arg);
        dialog.setCallback(callback);

        dialog.show(dialogManager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String json = getArguments().getString("items");
        String[] items;
        boolean[] checked;
        try {
            JSONArray jsonItems = new JSONArray(json);
            items = new String[jsonItems.length()];
            checked = new boolean[jsonItems.length()];
            for (int i = 0; i < jsonItems.length(); ++i) {
                JSONObject item = jsonItems.getJSONObject(i);
                items[i] = item.getString("title");
                checked[i] = item.getBoolean("selected");
            }
        } catch (Exception e) {
            items = new String[0];
            checked = new boolean[0];
        }
        // The same array is passed to setMultiChoiceItems and updated by the click listener, so it
        // holds the current ticks when the positive button is pressed.
        final boolean[] checkedItems = checked;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        builder.setNegativeButton(StringResourceIds.stringCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (callback != null) {
                    // A null array tells the callback the user cancelled.
                    callback.onChoices(dialog, null);
                }
            }
        });
        builder.setPositiveButton(StringResourceIds.stringPasscodeSave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (callback != null) {
                    callback.onChoices(dialog, checkedItems);
                }
            }
        });
        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checkedItems[which] = isChecked;
            }
        });
        return builder.create();
    }

    public void setCallback(ChoiceCallback callback) {
        this.callback = callback;
    }

    public interface ChoiceCallback {
        void onChoices(DialogInterface dialog, boolean[] checked);
    }
}
