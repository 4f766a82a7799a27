/*
 * Checks a single key through the map. put returns null for a new key, while a put for a held key
 * returns the held value and leaves it unchanged. remove returns the value, or null when the key
 * is absent, after which put stores anew.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinkedEntryMapTest {
    @Test
    public void anExistingKeyKeepsItsValueUntilRemoved() {
        LinkedEntryMap map = new LinkedEntryMap();
        assertNull(map.put("a", 1));
        assertEquals(1, map.put("a", 2));
        assertTrue(map.contains("a"));
        assertEquals("a", map.getEntry("a").getKey());
        assertEquals(1, map.getEntry("a").getValue());
        assertNull(map.getEntry("b"));

        assertEquals(1, map.remove("a"));
        assertFalse(map.contains("a"));
        assertNull(map.remove("a"));
        assertNull(map.put("a", 3));
        assertEquals(3, map.getEntry("a").getValue());
    }
}
