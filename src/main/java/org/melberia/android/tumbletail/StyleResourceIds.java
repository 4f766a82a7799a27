/*
 * Holds one theme style id and the id of the preferences XML resource.
 */
package org.melberia.android.tumbletail;

public abstract class StyleResourceIds {

    public static int styleThemeTransparent = R.style.Theme_Transparent;

    public static int settingsPreferences = R.xml.preferences;
}
