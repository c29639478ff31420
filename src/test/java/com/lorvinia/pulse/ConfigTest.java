package com.lorvinia.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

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
        Config copy = new Config(c);
        assertEquals(c, copy);
        copy.setNumber("n", 3);
        assertNotEquals(c, copy);
        assertEquals(2.5, c.getNumber("n"), 0);
        assertEquals("hi", new JSONObject(c.toString()).getString("s"));
    }

    @Test
    public void propertyPrintsItsValue() {
        assertEquals("{\"v\":\"a\"}", new Property("a").toString());
        assertEquals(1, new JSONObject(new Property("{\"x\":1}", true).toString()).getJSONObject("v").getInt("x"));
    }
}
