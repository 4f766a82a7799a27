/*
 * Holds one menu resource id and one platform drawable id taken from android.R.
 */
package org.melberia.android.tumbletail;

public abstract class MenuResourceIds {

    public static int menuSettings = R.menu.settings;

    public static int dialogIcon = android.R.drawable.ic_dialog_info;
}
