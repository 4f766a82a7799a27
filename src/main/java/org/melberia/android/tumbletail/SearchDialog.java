/*
 * Shows a search field above a list of earlier searches and reports the chosen term through
 * SearchListener. A term can be submitted three ways: Enter in the field, a tap on a history row,
 * or the positive button. Each way ignores an empty term, moves the term to the front of
 * SearchHistory, and then calls the listener. The listener is held in a plain field set by show,
 * not in the fragment arguments.
 */
package org.melberia.android.tumbletail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

public class SearchDialog extends androidx.fragment.app.DialogFragment
{
    /**
     * Set only through show. If it is null, onSearch throws and the surrounding catch swallows the
     * exception, after the history has already been updated.
     */
    private SearchListener listener;
    private void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * No arguments are set; the tag "search" names this fragment in the activity's fragment
     * manager.
     */
    public static void show(final MainActivity activity, final SearchListener listener) {
        SearchDialog dialog = new SearchDialog();
        dialog.setListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "search");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getActivity() instanceof MainActivity) {

            final MainActivity activity = (MainActivity) getActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);

            LinearLayout top = new LinearLayout(activity);
            top.setOrientation(LinearLayout.VERTICAL);

            final EditText input = new EditText(activity);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setHint(StringResourceIds.stringSearchHint);
            // Handles Enter itself so the keyboard key submits the search. Only ACTION_DOWN acts,
            // so the matching key-up does not submit a second time.
            input.setOnKeyListener(new View.OnKeyListener() {
                @Override public boolean onKey(View view, int keyCode, KeyEvent event) {

                    if(event.getAction() == KeyEvent.ACTION_DOWN){
                        switch(keyCode){
                            case KeyEvent.KEYCODE_ENTER:
                                try {
                                    String term = input.getText().toString();
                                    if (!term.isEmpty()) {
                                        // Enter and a history tap dismiss the dialog themselves
                                        // with dismiss(), while the positive button is closed by
                                        // AlertDialog.
                                        dismiss();
                                        SearchHistory.getInstance().add(getActivity(), term);
                                        listener.onSearch(term);
                                    }
                                } catch (Exception e) {
                                }
                                // Enter is consumed even when the term is empty, so it never
                                // reaches other key handling.
                                return true;
                            default:
                                break;
                        }
                    }

                    // Other keys and all key-up events fall through to the field's normal
                    // handling.
                    return false;
                }
            });

            top.addView(input);

            ListView historyList = new ListView(activity);
            top.addView(historyList);

            // The rows come from SearchHistory's list, which holds the most recent term first.
            ArrayAdapter<String> historyAdapter = new ArrayAdapter<String>(
                    activity,
                    android.R.layout.simple_list_item_1,
                    SearchHistory.getInstance().getHistory(activity));

            historyList.setAdapter(historyAdapter);
            historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View v, int position, long id) {
                    try {
                        // Reads the term by row position from the same SearchHistory list that the
                        // adapter displays.
                        String term = (String) SearchHistory.getInstance().getHistory(getActivity()).get(position);

                        if (!term.isEmpty()) {
                            dismiss();
                            SearchHistory.getInstance().add(getActivity(), term);
                            listener.onSearch(term);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            builder.setView(top);

            // Reuses the search hint string as the button label.
            builder.setPositiveButton(StringResourceIds.stringSearchHint, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        String term = input.getText().toString();
                        // Empty input is ignored, but the dialog still closes.
                        if (!term.isEmpty()) {
                            SearchHistory.getInstance().add(getActivity(), term);
                            listener.onSearch(term);
                        }

                        return;
                    } catch (Exception e) {
                    }
                }
            });

            builder.setNegativeButton(StringResourceIds.stringCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            // Built here so the show listener can be attached before the dialog is returned.
            final Dialog dialog = builder.create();

            // The keyboard is requested once the dialog is shown, when the field is attached to a
            // visible window.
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

        // Returned when the host is not a MainActivity.
        return null;
    }

    /**
     * Receives a non-empty term after it has been added to SearchHistory; for Enter and history
     * taps, this happens after dismiss().
     */
    public interface SearchListener {
        void onSearch(String keyword);
    }
}
