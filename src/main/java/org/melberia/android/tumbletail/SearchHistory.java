/*
 * Keeps a most-recent-first list of up to 40 search terms in one process-wide instance, stored as
 * a JSON array of strings under "search_history". The list is loaded lazily by the first add or
 * getHistory and rewritten in full after every add.
 */
package org.melberia.android.tumbletail;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SearchHistory {
    static SearchHistory getInstance() {
        if (instance == null) {
            instance = new SearchHistory();
        }

        return instance;
    }

    /**
     * Null until the first load. getHistory returns this list itself, so callers see later adds.
     */
    private List history = null;
    private final int maxSize = 40;

    private void load(Context context) {
        try {
            // Created before parsing, so malformed stored JSON leaves the entries read so far, or
            // an empty list, instead of null.
            history = new ArrayList();

            JSONArray js = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context).getString("search_history", "[]"));
            for (int i = 0; i < js.length(); i++) {
                history.add(js.getString(i));
            }
        } catch (Exception e) { }
    }

    private void save(Context context) {
        try {
            JSONArray js = new JSONArray();

            for (Object o : history) {
                js.put(o);
            }

            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("search_history", js.toString()).commit();
        } catch (Exception e) { }
    }

    public void add(Context context, String term) {
        if (history == null) {
            load(context);
        }

        // A repeated term moves to the front: [b, a, c] plus "a" becomes [a, b, c].
        if (history.contains(term)) {
            history.remove(term);
        }

        history.add(0, term);

        // Trims from the end, dropping the oldest terms. With 40 stored, adding a new term drops
        // the one that would be 41st.
        while (history.size() > maxSize) {
            history.remove(history.size() - 1);
        }

        save(context);
    }

    public List getHistory(Context context) {
        if (history == null) {
            load(context);
        }

        return history;
    }

    static SearchHistory instance;
}
