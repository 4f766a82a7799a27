/*
 * Tests SearchHistory and SaveDestination against default SharedPreferences, without the server
 * base class. Each test first calls Screens.freshProcess. The history test sets
 * SearchHistory.instance to null before reading, so the next getInstance call does not reuse the
 * object that did the adding.
 */
package org.melberia.android.tumbletail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesLibraryTest {
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void searchHistoryKeepsTheNewest40WithoutRepeats() {
        Screens.freshProcess();
        // With 45 terms and a limit of 40: term44 down to term5 are 40 terms, term30 moves to the
        // front instead of repeating, and 39 plus term30 makes 40, so term4 and below are gone.
        for (int i = 0; i < 45; i++) {
            SearchHistory.getInstance().add(context, "term" + i);
        }
        SearchHistory.getInstance().add(context, "term30");
        SearchHistory.instance = null;
        java.util.List history = SearchHistory.getInstance().getHistory(context);
        assertEquals(40, history.size());
        assertEquals(Arrays.asList("term30", "term44", "term43"), history.subList(0, 3));
        assertEquals("term5", history.get(39));
    }

    @Test
    public void saveDestinationsAreStoredByKeyAmongThoseAvailable() {
        Screens.freshProcess();
        // With nothing stored, Garelly is the choice, and its key "garelly" is written to
        // save_dest.
        assertEquals(Arrays.asList(SaveDestination.Garelly), SaveDestination.getSelectedDestinations(context));
        assertEquals("garelly", PreferenceManager.getDefaultSharedPreferences(context).getString("save_dest", null));

        // An account name is stored so that GoogleDrive counts as available.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("GoogleAccountName", "a@example.com").commit();
        SaveDestination.saveSelectedDestinations(context, Arrays.asList(SaveDestination.Garelly, SaveDestination.GoogleDrive));
        assertEquals("garelly,googledrive", PreferenceManager.getDefaultSharedPreferences(context).getString("save_dest", null));
        assertEquals(Arrays.asList(true, true), SaveDestination.getSelectedFlags(context));
        assertEquals("Gallery, Google Drive", SaveDestination.getSelectedNamesText(context));

        // Keys of destinations not available, or of none at all, are left out
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("save_dest", "dropbox,nowhere,googledrive").commit();
        // "dropbox" and "nowhere" are dropped and only googledrive remains, while fromKey itself
        // throws AssertionError for an unknown key.
        assertEquals(Arrays.asList(SaveDestination.GoogleDrive), SaveDestination.getSelectedDestinations(context));
        try {
            SaveDestination.fromKey("nowhere");
            fail();
        } catch (AssertionError expected) {
        }
        // Saving an empty list brings back Garelly as the only destination.
        SaveDestination.saveSelectedDestinations(context, Arrays.asList());
        assertEquals(Arrays.asList(SaveDestination.Garelly), SaveDestination.getSelectedDestinations(context));
    }
}
