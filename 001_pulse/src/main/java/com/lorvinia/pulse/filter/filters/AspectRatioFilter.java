/*
 * Holds the type name and property key for an aspect-ratio filter. The builder formats the two
 * ratios as a JSON array, so 16 and 9 give "[16, 9]". Locale.ENGLISH keeps the digits ASCII.
 */
package com.lorvinia.pulse.filter.filters;

import com.lorvinia.pulse.Property;

import java.util.Locale;

public class AspectRatioFilter {
    public static final String TYPE_NAME ="AspectRatio";
    public static final String PROP_PARAM = "parameters";


    public static class PropertyBuilder {
        public int widthRatio = 0;
        public int heightRatio = 0;


        public Property makeProperty() {
            String strParameters = String.format(Locale.ENGLISH,
                                                 "[%d, %d]",
                                                 widthRatio, heightRatio);
            return new Property(strParameters, true);
        }
    }
}
