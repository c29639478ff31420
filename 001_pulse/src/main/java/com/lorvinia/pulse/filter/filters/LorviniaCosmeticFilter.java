/*
 * Names the cosmetic filter type and its parameters key. PropertyBuilder holds per-feature enable
 * flags, opacities, a lip style and colour, and resource ids, and makeProperty writes all of them
 * as one flat JSON object. Fields keep their zero defaults unless the caller sets them, so an
 * untouched builder writes every flag, opacity and id as 0.
 */
package com.lorvinia.pulse.filter.filters;

import com.lorvinia.pulse.Property;

import java.util.Locale;

/**
 * 归纳属性
 */
public class LorviniaCosmeticFilter {
    public static final String TYPE_NAME = "LorviniaCosmetic";

    /* 自定义美颜控制器接口 */
    public final static String PROP_PARAM = "parameters";

    public static class PropertyBuilder {
        /**
         * Enable flags are plain ints written with %d, not booleans; the JSON carries whatever
         * number is set.
         */
        public int facialEnable = 0;
        public int lipEnable = 0;
        public int blushEnable = 0;
        public int browEnable = 0;
        public int eyeshadowEnable = 0;
        public int eyelineEnable = 0;
        public int eyelashEnable = 0;
        /**
         * Opacities are doubles written with %f to six decimal places, so 0.75 appears as
         * 0.750000.
         */
        public double facialOpacity = 0;
        public double lipOpacity = 0;
        public double blushOpacity = 0;
        public double browOpacity = 0;
        public double eyeshadowOpacity = 0;
        public double eyelineOpacity = 0;
        public double eyelashOpacity = 0;
        public int lipStyle = 0;
        /**
         * lipColor goes out as one signed int and is not split into channels; a packed opaque red,
         * 0xFFFF0000, is written as -65536.
         */
        public int lipColor = 0;
        /**
         * Ids are longs; %d accepts long arguments, so values above the int range are written in
         * full.
         */
        public long facialId = 0;
        public long blushId = 0;
        public long browId = 0;
        public long eyeshadowId = 0;
        public long eyelineId = 0;
        public long eyelashId = 0;


        /**
         * The format arguments follow the key order of the template one to one. Adding a field
         * means adding both a key and an argument in the same position; otherwise String.format
         * shifts every later value.
         */
        public Property makeProperty() {
            String json = String.format(Locale.ENGLISH, "{\n" +
                            "\"facialEnable\": %d,\n" +
                            "\"lipEnable\": %d,\n" +
                            "\"blushEnable\": %d,\n" +
                            "\"browEnable\": %d,\n" +
                            "\"eyeshadowEnable\": %d,\n" +
                            "\"eyelineEnable\": %d,\n" +
                            "\"eyelashEnable\": %d,\n" +
                            "\"facialOpacity\": %f,\n" +
                            "\"lipOpacity\": %f,\n" +
                            "\"blushOpacity\": %f,\n" +
                            "\"browOpacity\": %f,\n" +
                            "\"eyeshadowOpacity\": %f,\n" +
                            "\"eyelineOpacity\": %f,\n" +
                            "\"eyelashOpacity\": %f,\n" +
                            "\"lipStyle\": %d,\n" +
                            "\"lipColor\": %d,\n" +
                            "\"facialId\": %d,\n" +
                            "\"blushId\": %d,\n" +
                            "\"browId\": %d,\n" +
                            "\"eyeshadowId\": %d,\n" +
                            "\"eyelineId\": %d,\n" +
                            "\"eyelashId\": %d\n" +
                            "}",
                    facialEnable,
                    lipEnable,
                    blushEnable,
                    browEnable,
                    eyeshadowEnable,
                    eyelineEnable,
                    eyelashEnable,
                    facialOpacity,
                    lipOpacity,
                    blushOpacity,
                    browOpacity,
                    eyeshadowOpacity,
                    eyelineOpacity,
                    eyelashOpacity,
                    lipStyle,
                    lipColor,
                    facialId,
                    blushId,
                    browId,
                    eyeshadowId,
                    eyelineId,
                    eyelashId);

            return new Property(json, true);
        }
    }
}
