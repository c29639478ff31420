/*
 * Names the beauty filter type and its parameters key; PropertyBuilder turns three strength values
 * into a JSON Property.
 */
package com.lorvinia.pulse.filter.filters;

import com.lorvinia.pulse.Property;

import java.util.Locale;

/**
 * 归纳属性
 */
public class LorviniaBeautFaceV2Filter {
    public static final String TYPE_NAME = "TusdkBeautFaceV2";

    /* 自定义美颜控制器接口 */
    public final static String PROP_PARAM = "parameters";

    public static class PropertyBuilder {
        public double smoothing = 0;
        public double whiten = 0;
        public double sharpen = 0;


        /**
         * Each value is written with %f under Locale.ENGLISH, so 0.3 becomes 0.300000 with a dot
         * separator; no range is checked.
         */
        public Property makeProperty() {
            String json = String.format(Locale.ENGLISH, "{\n" +
                            "\"smoothing\": %f,\n" +
                            "\"whiten\": %f,\n" +
                            "\"sharpen\": %f\n" +
                            "}",
                    smoothing,
                    whiten,
                    sharpen);

            return new Property(json, true);
        }
    }
}
