/*
 * Serializes twelve float arguments as a JSON array string for a color correction filter. Any
 * JSONException is rethrown unchecked.
 */
package com.lorvinia.pulse.filter.filters;

import com.lorvinia.pulse.Property;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.lasque.tusdkpulse.core.utils.TLog;

public class ColorCorrectionFilter {
    public static final String TYPE_NAME = "ColorCorrection";

    public static class PropertyBuilder {
        public float[] args = new float[12];


        public Property makeProperty() {
            JSONArray argsArray = null;
            try {
                // The float array is wrapped in a one-element list. org.json turns that inner
                // array into a nested JSONArray, and element 0 is the flat list of twelve numbers.
                argsArray = new JSONArray(Arrays.asList(new float[][]{this.args}));
                Property prop = new Property(argsArray.getJSONArray(0).toString(), true);
                TLog.e("argsArray %s", argsArray.getJSONArray(0).toString());
                return prop;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static final String PROP_PARAM = "parameters";
}
