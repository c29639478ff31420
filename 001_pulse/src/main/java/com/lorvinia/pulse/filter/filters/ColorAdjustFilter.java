/*
 * Builds a JSON array of named color adjustments. Each PropertyItem holds a name, such as one of
 * the PROP_TYPE strings, and one or two values. makeProperty turns every item into an object with
 * "n" for the name and "a" for the value array, separated by commas.
 */
package com.lorvinia.pulse.filter.filters;

import com.lorvinia.pulse.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ColorAdjustFilter {
    public static final String TYPE_NAME ="ColorAdjust";
    public static final String PROP_PARAM = "parameters";

    public static final String NAME_ADJUST = "_IECAdjust";
    public static final String PROP_TYPE_WhiteBalance = "white-balance";
    public static final String PROP_TYPE_HighlightShadow = "highlight-shadow";
    public static final String PROP_TYPE_Sharpen = "sharpen";
    public static final String PROP_TYPE_Brightness = "brightness";
    public static final String PROP_TYPE_Contrast = "contrast";
    public static final String PROP_TYPE_Saturation = "saturation";
    public static final String PROP_TYPE_Exposure = "exposure";

    public static class PropertyItem {
        public String name;
        public double[] values;

        public PropertyItem(String strName, double p) {
            name = strName;
            values = new double[1];
            values[0] = p;
        }

        public PropertyItem(String strName, double p1, double p2) {
            name = strName;
            values = new double[2];
            values[0] = p1;
            values[1] = p2;
        }
    }

    public static class PropertyBuilder {
        public List<PropertyItem> items = new ArrayList<PropertyItem>();


        public Property makeProperty() {
            String strParam = "[";
            boolean bFirst = true;
            for (PropertyItem pi : items) {
                if (!bFirst) {
                    strParam += ",\n";
                }
                bFirst = false;
                // Only items with one or two values write an object. For example, brightness 0.2
                // gives "n" : "brightness" and "a" : [0.200000].
                if (pi.values.length == 1) {
                    strParam += String.format(Locale.ENGLISH,
                                              "{\n" +
                                              "            \"n\" : \"%s\",\n" +
                                              "            \"a\" : [%f]\n" +
                                              "         }",
                                              pi.name,
                                              pi.values[0]);
                } else if (pi.values.length == 2) {
                    strParam += String.format(Locale.ENGLISH,
                                              "{\n" +
                                              "            \"n\" : \"%s\",\n" +
                                              "            \"a\" : [%f, %f]\n" +
                                              "         }",
                                              pi.name,
                                              pi.values[0], pi.values[1]);
                }
            }
            strParam += "]";
            return new Property(strParam, true);
        }
    }

}
