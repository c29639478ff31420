/*
 * Turns six opacity amounts into a flat JSON text wrapped in a Property, next to constants for the
 * filter type and the parameter key. Fields are set directly and read only when makeProperty runs;
 * nothing is range-checked.
 */
package com.lorvinia.pulse.filter.filters;

import com.lorvinia.pulse.Property;

import java.util.Locale;

public class LorviniaReshapeFilter {

    public static final String TYPE_NAME = "LorviniaFaceReshape";

    public static final String PROP_PARAM = "parameters";

    /**
     * 美型配置
     */
    public static class PropertyBuilder {
        /**
         * 眼部增亮
         */
        public double eyeDetailOpacity = 0;

        /**
         * 去黑眼圈、眼袋
         */
        public double removePouchOpacity = 0;

        /**
         * 去皱纹
         */
        public double removeWrinklesOpacity = 0;

        /**
         * 美白牙齿
         */
        public double whitenTeethOpacity = 0;

        /**
         * 开眼角
         */
        public double eyelidOpacity = 0;

        /**
         *  亮眼
         */
        public double eyemazingOpacity = 0;

        public Property makeProperty() {
            String data = "{\n"+
                    "\"eyeDetailOpacity\": %f,\n" +
                    "\"removePouchOpacity\": %f,\n" +
                    "\"removeWrinklesOpacity\": %f,\n" +
                    "\"whitenTeethOpacity\": %f,\n" +
                    "\"eyelidOpacity\": %f,\n" +
                    "\"eyemazingOpacity\": %f\n" +
                    "}";
            // Six %f slots are filled by position in field order under Locale.ENGLISH. All
            // defaults are 0, so a fresh builder writes six 0.000000 values, and eyelidOpacity =
            // 0.8 prints 0.800000. The keys sit at the top level, not under args.
            String jsonProperty = String.format(Locale.ENGLISH,
                    data,
                    eyeDetailOpacity, removePouchOpacity, removeWrinklesOpacity, whitenTeethOpacity, eyelidOpacity,
                    eyemazingOpacity
                    );

            return new Property(jsonProperty, true);
        }
    }
}
