/*
 * Names the face-shape filter type and its parameters key; PropertyBuilder writes cheekThin and
 * eyeEnlarge into a two-key JSON Property.
 */
package com.lorvinia.pulse.filter.filters;

import com.lorvinia.pulse.Property;

import java.util.Locale;

/**
 * 归纳属性
 */
public class LorviniaFaceEditPlasticFilter {
    public static final String TYPE_NAME = "LorviniaFaceEditPlastic";

    /* 脸型编辑器 */
    public final static String PROP_PARAM = "parameters";

    public static class PropertyBuilder {
        public double cheekThin = 0;
        public double eyeEnlarge = 0;

        /**
         * Locale.ENGLISH keeps the decimal dot, so a cheekThin of 0.2 is written 0.200000; values
         * are not range checked.
         */
        public Property makeProperty() {
            String json = String.format(Locale.ENGLISH, "{\n" +
                            "    \"cheekThin\" : %f,\n" +
                            "    \"eyeEnlarge\" : %f\n" +
                            "}",
                    cheekThin,
                    eyeEnlarge);

            return new Property(json, true);
        }
    }
}
