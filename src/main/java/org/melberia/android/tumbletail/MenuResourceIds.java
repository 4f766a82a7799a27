package org.melberia.android.tumbletail;

/**
 * Menu resource used by the settings screen.
 */
public abstract class MenuResourceIds {

    public static int menuSettings = R.menu.settings;
}
