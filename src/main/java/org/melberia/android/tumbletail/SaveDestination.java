/*
 * Lists the places a saved image can go and keeps the user's choice in the default shared
 * preferences, as comma-joined keys under "save_dest". Garelly is always available; Dropbox and
 * GoogleDrive appear only while their uploader reports a link or a sign-in. Reads go through
 * getSelectedDestinations, which writes a default on first use and drops keys that are unknown or
 * no longer available. getDisplayNames and getSelectedFlags both follow the order of
 * getAvailableDestinations, so their lists line up index for index with the items that
 * saveCheckedDestinations expects.
 */
package org.melberia.android.tumbletail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import app.upload.DropboxUploader;
import app.upload.GoogleDriveUploader;

public enum SaveDestination {
    Garelly("garelly"),
    Dropbox("dropbox"),
    GoogleDrive("googledrive"),
    ;

    /**
     * Returns the localized label for each constant; the default branch returns null and is
     * reached only by a constant that has no case here.
     */
    public String getDisplayName(Context context) {
        switch (this) {
            case Garelly:
                return context.getString(StringResourceIds.stringSaveGarelly);
            case Dropbox:
                return context.getString(StringResourceIds.stringSaveDropbox);
            case GoogleDrive:
                return context.getString(StringResourceIds.stringSaveGoogleDrive);
            default:
                return null;
        }
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Stored in preferences. A key that no longer matches any constant is skipped when selections
     * are read.
     */
    private final String key;

    SaveDestination(String key) {
        this.key = key;
    }

    /**
     * A raw List of Strings in getAvailableDestinations order, index-aligned with
     * getSelectedFlags.
     */
    public static List getDisplayNames(Context context) {
        List result = new ArrayList();
        for (SaveDestination dest : (List<SaveDestination>) getAvailableDestinations(context)) {
            result.add(dest.getDisplayName(context));
        }
        return result;
    }

    /**
     * The order is fixed as Garelly, then Dropbox, then GoogleDrive. For example, with only Drive
     * signed in the result is [Garelly, GoogleDrive].
     */
    public static List getAvailableDestinations(Context context) {
        List result = new ArrayList();
        result.add(Garelly);

        if (DropboxUploader.getInstance(context).isLinked()) {
            result.add(Dropbox);
        }

        if (GoogleDriveUploader.getInstance(context).isSignedIn()) {
            result.add(GoogleDrive);
        }

        return result;
    }

    /**
     * Holds one Boolean per available destination, in the same order. For example, available
     * [Garelly, Dropbox, GoogleDrive] with "dropbox" stored gives [false, true, false].
     */
    public static List getSelectedFlags(Context context) {
        List result = new ArrayList();

        List lst = getSelectedDestinations(context);
        for (SaveDestination v : (List<SaveDestination>) getAvailableDestinations(context)) {
            result.add(lst.contains(v));
        }

        return result;
    }

    /**
     * Joins the selected labels with ", " in stored order; an empty selection gives no text.
     */
    public static String getSelectedNamesText(Context context) {
        StringBuffer text = new StringBuffer();
        List lst = getSelectedDestinations(context);

        for (int i = 0; i < lst.size(); i++) {
            SaveDestination dest = (SaveDestination)lst.get(i);
            String name = dest.getDisplayName(context);
            text.append(name);

            if (i < lst.size() - 1) {
                text.append(", ");
            }
        }

        return text.toString();
    }

    public static List getSelectedDestinations(Context context) {
        List result = new ArrayList();
        // A null default tells "never stored" apart from a stored list.
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("save_dest", null);

        // On first read, the default is Dropbox if it is linked and Garelly otherwise, and it is
        // saved so later reads match. Because saving an empty list removes the key, an empty
        // choice also lands here and is replaced by this default.
        if (stored == null) {
            List defaults = new ArrayList();
            if (DropboxUploader.getInstance(context).isLinked()) {
                defaults.add(Dropbox);
            } else {
                defaults.add(Garelly);
            }

            SaveDestination.saveSelectedDestinations(context, defaults);
            stored = PreferenceManager.getDefaultSharedPreferences(context).getString("save_dest", null);

        }

        // Keys are kept in stored order. For example, "dropbox,garelly" with Dropbox unlinked
        // gives [Garelly].
        if (stored != null) {
            String[] keys = stored.split(",");

            for (String key : keys) {
                // fromKey throws AssertionError, which is an Error and not an Exception, so
                // Throwable is caught and the unknown key is skipped.
                try {
                    SaveDestination destination = fromKey(key);
                    if (getAvailableDestinations(context).contains(destination)) {
                        result.add(destination);
                    }
                } catch (Throwable e) {

                }
            }
        }

        return result;
    }

    /**
     * Searches values() linearly by key and throws instead of returning null when nothing matches.
     */
    public static SaveDestination fromKey(String key) {
        for (SaveDestination t : SaveDestination.values()) {
            if (t.getKey().equals(key)) {
                return t;
            }
        }

        throw new AssertionError("no such name!!");
    }

    public static void saveSelectedDestinations(Context context, List destinations) {
        SharedPreferences.Editor editor;

        // A null or empty list removes the key instead of storing an empty value.
        if (destinations == null || destinations.size() <= 0) {
            editor = PreferenceManager.getDefaultSharedPreferences(context).edit().remove("save_dest");
        }
        else {
            StringBuffer keys = new StringBuffer();

            // Joins keys with commas and no trailing comma, for example [Garelly, Dropbox] becomes
            // "garelly,dropbox".
            for (int i = 0; i < destinations.size(); i++) {
                SaveDestination item = (SaveDestination)destinations.get(i);
                keys.append(item.getKey());

                if (i < destinations.size() - 1) {
                    keys.append(",");
                }
            }

            editor = PreferenceManager.getDefaultSharedPreferences(context).edit().putString("save_dest", keys.toString());
        }

        editor.commit();
    }

    /**
     * items and checked must be index-aligned, and checked must be at least as long as items, as
     * with lists from getAvailableDestinations and getSelectedFlags.
     */
    public static void saveCheckedDestinations(Context context, List items, boolean[] checked) {
        List lst = new ArrayList();

        for (int i = 0; i < items.size(); i++) {
            if (checked[i]) {
                lst.add(items.get(i));
            }
        }

        saveSelectedDestinations(context, lst);
    }
}
