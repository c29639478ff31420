/*
 * A builder turns pan, zoom and rotation fields into a JSON "pzr" object wrapped in a Property.
 * InteractionInfo reads size, position and rotation back out of a Property's "v" object. The two
 * work in opposite directions and share no state.
 */
package com.lorvinia.pulse.filter.filters;

import com.lorvinia.pulse.Property;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 贴图滤镜
 */
public class LorviniaStickerFilter{

    /**
     * 滤镜类型名称
     */
    public static final String TYPE_NAME = "LorviniaSticker";

    public static final String CONFIG_ID = "id";

    public static final String PROP_PARAM = "parameters";

    public static final String PROP_INTERACTION_INFO = "interaction-info";

    /**
     * 贴图的属性配置构造器
     */
    public static class PropertyBuilder {

        /**
         * 混合度
         */
        public double blend_strength = 0.5;

        public double opacity = 1;

        /**
         * 贴图的平移位置
         */
        public double pzr_pan_x = 0.5;
        public double pzr_pan_y = 0.5;

        /**
         * 缩放值
         */
        public double pzr_zoom = 1;

        /**
         * 旋转角度
         */
        public double pzr_rotate = 0;

        /**
         * Only the four pzr fields are written; blend_strength and opacity stay on the builder and
         * do not reach this output.
         */
        public Property makeProperty() {
            String jsonProperty = "{\n" +
                    "                \"pzr\" : {\n" +
                    "                \"p\" : [%f, %f],\n" +
                    "                \"z\" : %f,\n" +
                    "                \"r\" : %f\n" +
                    "                }\n" +
                    "            }";

            // Defaults give p [0.500000, 0.500000], z 1.000000 and r 0.000000. Pan x must precede
            // pan y to match the p array.
            return new Property(String.format(
                    Locale.ENGLISH,
                    jsonProperty,
                    pzr_pan_x, pzr_pan_y, pzr_zoom, pzr_rotate
            ), true);
        }

    }


    public static class InteractionInfo {

        public int width = 0;
        public int height = 0;
        public double posX = 0;
        public double posY = 0;
        public double rotation = 0;

        /**
         * Expects property.toString() to be JSON with v.siz as a two-element integer array, v.pos
         * as two numbers, and v.rot. Any missing member throws JSONException, and no object is
         * returned.
         */
        public InteractionInfo(Property property){

            String propertyDesc = property.toString();
            JSONObject object = new JSONObject(propertyDesc);
            object = object.getJSONObject("v");

            width = object.getJSONArray("siz").getInt(0);
            height = object.getJSONArray("siz").getInt(1);
            posX = object.getJSONArray("pos").getDouble(0);
            posY = object.getJSONArray("pos").getDouble(1);
            rotation = object.getDouble("rot");
        }

    }

}
