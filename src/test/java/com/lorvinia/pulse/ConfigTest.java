/*
 * Pins Config's typed setters and getters, its defaults for missing keys, its copy constructor,
 * its content-based equals and its JSON text. It also pins how Property renders strings, numbers,
 * JSON text, arrays and blobs.
 */
package com.lorvinia.pulse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void keepsSettingsAndCopies() {
        Config c = new Config();
        c.setNumber("n", 2.5);
        c.setBoolean("b", true);
        c.setString("s", "hi");
        assertEquals(2.5, c.getNumber("n"), 0);
        assertTrue(c.getBoolean("b"));
        assertEquals("hi", c.getString("s"));
        assertEquals(7, c.getIntNumberOr("missing", 7));
        // The copy starts equal but is separate: changing n in it leaves the original at 2.5.
        Config copy = new Config(c);
        assertEquals(c, copy);
        copy.setNumber("n", 3);
        assertNotEquals(c, copy);
        assertEquals(2.5, c.getNumber("n"), 0);
        assertEquals("hi", new JSONObject(c.toString()).getString("s"));
    }

    @Test
    public void missingKeysGiveDefaultsAndBuffersCompareByContent() {
        Config c = new Config();
        assertEquals(1.5, c.getNumberOr("n", 1.5), 0);
        assertEquals("d", c.getStringOr("s", "d"));
        // Without a default, reading a missing number throws rather than returning 0.
        assertThrows(IllegalArgumentException.class, () -> c.getNumber("n"));
        Blob blob = Blob.wrap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        c.setBlob("img", blob);
        c.setBuffer("buf", new byte[] {1, 2});
        // A blob is read back as a buffer holding the blob's own bytes.
        assertArrayEquals(blob.data(), c.getBuffer("img"));

        // Keys set in the other order still compare equal, and byte arrays compare by content, not
        // identity.
        Config other = new Config();
        other.setBuffer("buf", new byte[] {1, 2});
        other.setBlob("img", blob);
        assertEquals(c, other);
        other.setBuffer("buf", new byte[] {1, 3});
        assertNotEquals(c, other);
        other.setBuffer("buf", new byte[] {1, 2});
        // One extra key is enough to make the configs differ.
        other.setBoolean("b", false);
        assertNotEquals(c, other);
    }

    @Test
    public void propertyPrintsItsValue() {
        assertEquals("{\"v\":\"a\"}", new Property("a").toString());
        assertEquals("{\"v\":2.5}", new Property(2.5).toString());
        // The true flag makes the string be parsed as JSON, so v is an object, not text.
        assertEquals(1, new JSONObject(new Property("{\"x\":1}", true).toString()).getJSONObject("v").getInt("x"));
        assertEquals(3, new JSONObject(new Property(new JSONArray("[1,2,3]")).toString()).getJSONArray("v").getInt(2));
        Blob blob = Blob.wrap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // A blob prints as an array of its bytes, beginning with the tag 'b'.
        JSONArray bytes = new JSONObject(new Property(blob).toString()).getJSONArray("v");
        assertEquals(blob.data().length, bytes.length());
        assertEquals('b', bytes.getInt(0));
    }
}
