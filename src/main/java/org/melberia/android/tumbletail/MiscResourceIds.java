/*
 * Exposes the id of the licenses XML resource as a static int.
 */
package org.melberia.android.tumbletail;

public abstract class MiscResourceIds {

    public static int xmlLicenses = R.xml.licenses;
}
