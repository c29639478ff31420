/*
 * Test helpers that parse a Property's text and compare a JSON array with expected numbers.
 */
package com.lorvinia.pulse;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads a Property's value back with org.json, from the {"v":...} text its toString gives. */
public final class PropertyJson {
    private PropertyJson() {
    }

    public static JSONObject object(Property p) {
        return new JSONObject(p.toString()).getJSONObject("v");
    }

    public static JSONArray array(Property p) {
        return new JSONObject(p.toString()).getJSONArray("v");
    }

    public static void assertNumbers(JSONArray array, double... expected) {
        // Compares the length first, with the array in the message, then each element within 1e-6
        // so float rounding passes.
        assertEquals(array.toString(), expected.length, array.length());
        for (int i = 0; i < expected.length; i++)
            assertEquals(i + " of " + array, expected[i], array.getDouble(i), 1e-6);
    }
}
