/*
 * Exercises KeyProvider through the application's ContentResolver. Rows are key/value pairs under
 * CONTENT_URI; they are inserted, updated and deleted with a key=? selection and read back through
 * valueOf. The second test shows that the provider answers only CONTENT_URI. Another path makes
 * query, insert, update and delete throw IllegalArgumentException, and getType returns null for
 * it. Insert also refuses an id appended to CONTENT_URI.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyProviderTest {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds the key/value pair that insert and update take.
     */
    static ContentValues entry(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        return values;
    }

    /**
     * Returns the first matching row's value, or null when no row has the key; try-with-resources
     * closes the cursor.
     */
    String valueOf(String key) {
        try (Cursor cursor = resolver.query(KeyProvider.CONTENT_URI, new String[] {"value"}, "key=?", new String[] {key}, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void storesUpdatesAndDeletesKeys() {
        Uri first = resolver.insert(KeyProvider.CONTENT_URI, entry("serial", "A1"));
        resolver.insert(KeyProvider.CONTENT_URI, entry("other", "B2"));
        // The provider's first insert gets row id 1, read from the returned URI.
        assertEquals(1, ContentUris.parseId(first));
        assertEquals("A1", valueOf("serial"));

        assertEquals(1, resolver.update(KeyProvider.CONTENT_URI, entry("serial", "A2"), "key=?", new String[] {"serial"}));
        assertEquals("A2", valueOf("serial"));

        assertEquals(1, resolver.delete(KeyProvider.CONTENT_URI, "key=?", new String[] {"serial"}));
        assertNull(valueOf("serial"));
        assertEquals("B2", valueOf("other"));
    }

    @Test
    public void answersOnlyItsKeyUri() {
        Uri other = Uri.parse("content://com.solsatra.android.GAND.GloftFAIP.KeyProvider/other");
        assertEquals("vnd.android.cursor.dir/mt-key", resolver.getType(KeyProvider.CONTENT_URI));
        assertNull(resolver.getType(other));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(other, entry("k", "v")));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(other, entry("k", "v"), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(other, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.insert(ContentUris.withAppendedId(KeyProvider.CONTENT_URI, 1), entry("k", "v")));
        // A query with no selection returns zero rows, since this test inserted nothing.
        try (Cursor cursor = resolver.query(KeyProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
