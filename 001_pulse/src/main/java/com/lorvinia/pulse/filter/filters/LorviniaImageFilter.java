/*
 * Supplies name constants for individual image effects and one builder per effect that turns
 * public tuning fields into a small JSON text of the form {"args": {...}}, wrapped in a Property.
 * Each fixed builder fills a hard-coded template with String.format under Locale.ENGLISH, so
 * finite numbers print with a dot and six decimals, and it reads its fields only when makeProperty
 * runs. MapPropertyBuilder is the free-form variant: it holds arbitrary key-to-number pairs, can
 * be seeded by parsing a Property whose JSON carries the pairs under "v", and writes them back
 * under "args". No builder validates ranges.
 */
package com.lorvinia.pulse.filter.filters;

import android.graphics.Color;

import com.lorvinia.pulse.Property;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class LorviniaImageFilter {

    /**
     * The builders here do not embed this type name or the two key strings below in their output.
     */
    public static final String TYPE_NAME = "LorviniaImage";

    public static final String CONFIG_NAME = "name";

    public static final String PROP_PARAM = "parameters";

    /**
     * Effect identifiers. The builders do not write these names, so the caller pairs a name such
     * as NAME_Sharpen with SharpenPropertyBuilder.
     */
    public static final String NAME_HolyLight = "_IECHoly";
    public static final String NAME_Vignette = "_IELVignette";
    public static final String NAME_Aperture = "_IEBAperture";
    public static final String NAME_Sharpen = "_IEBSharpen";
    public static final String NAME_GaussianBlur = "_IEBGaussian";
    public static final String NAME_HDR = "_IECHdr";
    public static final String NAME_SkinHazy = "_ICSSkinSleek";
    public static final String NAME_SkinNatural = "_ICSSkinVein";
    public static final String NAME_SkinHazyColor = "_ICSSkinSleekColor";
    public static final String NAME_SkinNaturalColor = "_ICSSkinVeinColor";
    /**
     * 自然美颜
     */
    public static class SkinNaturalColorPropertyBuilder {

        /**
         * 磨皮程度
         */
        public double smoothing = 0.5;

        public double mixed = 0.5;

        /**
         * With defaults this yields args {"smoothing": 0.500000, "mixed": 0.500000}. Only these
         * two fields are written, and no effect name is included.
         */
        public Property makeProperty() {
            String jsonProperty = "{\n" +
                    "        \"args\" : {\n"+
                    "            \"smoothing\" : %f,\n" +
                    "            \"mixed\" : %f\n" +
                    "        }\n" +
                    "    }";
            // The two slots take smoothing and then mixed by position, so swapping the arguments
            // would swap the values in the JSON.
            return new Property(String.format(
                    Locale.ENGLISH,
                    jsonProperty,
                    smoothing, mixed
                    ), true);
        }

    }

    /**
     * 朦胧美颜
     */
    public static class SkinHazyColorPropertyBuilder {

        /**
         * 磨皮程度
         */
        public double smoothing = 0.5;

        public double mixed = 0.5;

        /**
         * Produces the same template and keys as SkinNaturalColorPropertyBuilder, so the output
         * alone does not tell the two effects apart.
         */
        public Property makeProperty() {
            String jsonProperty = "{\n" +
                    "        \"args\" : {\n"+
                    "            \"smoothing\" : %f,\n" +
                    "            \"mixed\" : %f\n" +
                    "        }\n" +
                    "    }";
            return new Property(String.format(
                    Locale.ENGLISH,
                    jsonProperty,
                    smoothing, mixed
            ), true);
        }

    }

    /**
     * 自然美颜
     */
    public static class SkinNaturalPropertyBuilder {

        /**
         * 磨皮程度
         */
        public double smoothing = 0.5;

        /**
         * 美白程度
         */
        public double fair = 0.3;

        /**
         * 红润程度
         */
        public double ruddy = 0.1;

        /**
         * Three slots in the order smoothing, fair, ruddy; the defaults print 0.500000, 0.300000
         * and 0.100000.
         */
        public Property makeProperty() {
            String jsonProperty = "{\n" +
                    "        \"args\" : {\n"+
                    "            \"smoothing\" : %f,\n" +
                    "            \"fair\" : %f,\n" +
                    "            \"ruddy\" : %f\n" +
                    "        }\n" +
                    "    }";
            return new Property(String.format(
                    Locale.ENGLISH,
                    jsonProperty,
                    smoothing, fair, ruddy
            ), true);
        }

    }

    /**
     * 朦胧美颜
     */
    public static class SkinHazyPropertyBuilder {

        /**
         * 磨皮程度
         */
        public double smoothing = 0.5;

        /**
         * 美白程度
         */
        public double fair = 0.3;

        /**
         * 红润程度
         */
        public double ruddy = 0.1;

        /**
         * Same output layout and defaults as SkinNaturalPropertyBuilder.
         */
        public Property makeProperty() {
            String jsonProperty = "{\n" +
                    "        \"args\" : {\n"+
                    "            \"smoothing\" : %f,\n" +
                    "            \"fair\" : %f,\n" +
                    "            \"ruddy\" : %f\n" +
                    "        }\n" +
                    "    }";
            return new Property(String.format(
                    Locale.ENGLISH,
                    jsonProperty,
                    smoothing, fair, ruddy
            ), true);
        }

    }

    /**
     * HDR
     */
    public static class HDRPropertyBuilder {

        /**
         * 强度
         */
        public double strength = 0.5;

        /**
         * A strength of 0.75 yields args {"strength": 0.750000}.
         */
        public Property makeProperty() {
            String jsonProperty = "{\n" +
                    "        \"args\" : {\n"+
                    "         \"strength\" : %f\n" +
                    "        }\n" +
                    "    }";
            return new Property(String.format(
                    Locale.ENGLISH,
                    jsonProperty,
                    strength
            ), true);
        }

    }

    /**
     * 高斯模糊
     */
    public static class GaussianPropertyBuilder {

        /**
         * 模糊半径
         */
        public double strength = 0.0;

        /**
         * The field strength is written under the key blur_size, so strength = 3 gives "blur_size"
         * : 3.000000, and the default 0.0 gives 0.000000.
         */
        public Property makeProperty() {
            String jsonProperty = "{\n" +
                    "        \"args\" : {\n"+
                    "         \"blur_size\" : %f\n" +
                    "        }\n" +
                    "    }";
            return new Property(String.format(
                    Locale.ENGLISH,
                    jsonProperty,
                    strength
            ), true);
        }

    }

    /**
     * 锐化
     */
    public static class SharpenPropertyBuilder {

        /**
         * 强度
         */
        public double sharpness = 0.0;

        public Property makeProperty() {
            String jsonProperty = "{\n" +
                    "        \"args\" : {\n"+
                    "         \"sharpness\" : %f\n" +
                    "        }\n" +
                    "    }";
            return new Property(String.format(
                    Locale.ENGLISH,
                    jsonProperty,
                    sharpness
            ), true);
        }

    }

    /**
     * 光圈
     */
    public static class AperturePropertyBuilder {

        /**
         * 无蒙版区域半径
         */
        public double radius = 0.4;
        /**
         * 处理效果溢出范围
         */
        public double excessive = 0.12;

        /**
         * 蒙版角度,以整圈为单位,写出时换算为负的角度值
         */
        public double degree = 0;

        /**
         * 模糊度
         */
        public double selective = 0.0;

        /**
         * 模糊半径
         */
        public double blurSize = 1.0;

        /**
         * 中心点
         * {0.5,0.5}表示中心位于图像中心
         */
        public double centerX = 0.5;
        public double centerY = 0.5;

        /**
         * 蒙版选区颜色
         */
        public int color = 0xffffffff;

        /**
         * Degree is stored in whole turns and written as a negated angle in degrees: degree = 0.25
         * gives -90.000000. The default 0 gives -0.000000, because negating a double zero keeps
         * the sign.
         */
        public Property makeProperty() {
            String jsonProperty = "{\n" +
                    "        \"args\" : {\n"+
                    "             \"radius\" : %f,\n" +
                    "             \"excessive\" : %f,\n" +
                    "             \"degree\" : %f,\n" +
                    "             \"selective\" : %f,\n" +
                    "             \"blur_size\" : %f,\n" +
                    "             \"center\" : [%f, %f],\n" +
                    "             \"mask_color\" : [%f, %f, %f, %f]\n" +
                    "        }\n" +
                    "    }";
            // Color.red, green, blue and alpha take the 8-bit channels out of the ARGB int, and
            // dividing by 255.0f maps each to 0..1. They are written in R, G, B, A order, with
            // alpha last. The default 0xffffffff gives four 1.000000 values, and a channel of 0x80
            // gives 128/255 = 0.501961.
            return new Property(String.format(
                    Locale.ENGLISH,
                    jsonProperty,
                    radius, excessive, -degree*360, selective, blurSize,
                    centerX, centerY,
                    Color.red(color)/255.0f, Color.green(color)/255.0f, Color.blue(color)/255.0f, Color.alpha(color)/255.0f
            ), true);
        }

    }

    /**
     * 暗角
     */
    public static class VignettePropertyBuilder {

        /**
         * 暗角起始位置
         */
        public double start = 0.25;
        /**
         * 暗角结束位置
         */
        public double end = 1;

        /**
         * 中心点
         * {0.5,0.5}表示中心位于图像中心
         */
        public double centerX = 0.5;
        public double centerY = 0.5;

        /**
         * 暗角颜色
         */
        public int color = 0xff000000;

        /**
         * Extracts the channels the same way as the aperture builder but divides by the double
         * 255.0. The default opaque black 0xff000000 writes color [0.000000, 0.000000, 0.000000,
         * 1.000000], and start and end default to 0.25 and 1.
         */
        public Property makeProperty() {
            String jsonProperty = "{\n" +
                    "        \"args\" : {\n"+
                    "             \"start\" : %f,\n" +
                    "             \"end\" : %f,\n" +
                    "             \"center\" : [%f, %f],\n" +
                    "             \"color\" : [%f, %f, %f, %f]\n" +
                    "        }\n" +
                    "    }";
            return new Property(String.format(
                    Locale.ENGLISH,
                    jsonProperty,
                    start, end,
                    centerX, centerY,
                    Color.red(color)/255.0, Color.green(color)/255.0, Color.blue(color)/255.0, Color.alpha(color)/255.0
            ), true);
        }

    }


    /**
     * 圣洁
     */
    public static class HolyLightPropertyBuilder {

        /**
         * 圣洁光强度
         */
        public double strength = 0.5;
        /**
         * 亮度
         */
        public double brightness = 0;

        /**
         * Strength is written under the key spelled mixied, as the template has it, followed by
         * brightness.
         */
        public Property makeProperty() {
            String jsonProperty = "{\n" +
                    "        \"args\" : {\n"+
                    "         \"mixied\" : %f,\n" +
                    "         \"brightness\" : %f\n" +
                    "        }\n" +
                    "    }";
            return new Property(String.format(
                    Locale.ENGLISH,
                    jsonProperty,
                    strength, brightness
            ), true);
        }

    }

    /**
     * 混合强度配置
     */
    public static class MixedPropertyBuilder {

        /**
         * 混合强度
         */
        public double strength = 0.5;

        /**
         * Writes strength under the same mixied key as the holy-light builder.
         */
        public Property makeProperty() {
            String jsonProperty = "{\n" +
                    "        \"args\" : {\n"+
                    "         \"mixied\" : %f\n" +
                    "        }\n" +
                    "    }";
            return new Property(String.format(
                    Locale.ENGLISH,
                    jsonProperty,
                    strength
            ), true);
        }

    }

    /**
     * Generic builder for effects whose parameters are all plain numbers. pars maps each JSON key
     * to its value, and makeProperty writes every entry.
     */
    public static class MapPropertyBuilder {

        /**
         * HashMap keeps no iteration order, so the key order in the produced JSON may differ from
         * insertion order. Putting an existing key again replaces its value rather than adding a
         * duplicate.
         */
        public HashMap<String, Double> pars =
                new HashMap<String, Double>();

        /**
         * 用Property初始化
         * @param property 属性
         */
        public MapPropertyBuilder(Property property){
            pars.clear();

            // Relies on property.toString() returning JSON text whose "v" member is an object. The
            // JSONObject constructor and getJSONObject throw JSONException if the text does not
            // parse or if "v" is missing or not an object.
            String propertyDesc = property.toString();
            JSONObject object = new JSONObject(propertyDesc);
            object = object.getJSONObject("v");

            for(Iterator<String> keys = object.keys(); keys.hasNext();){
                String key = keys.next();
                // getDouble throws for any value it cannot convert to a number, so one nested
                // object or non-numeric string under v aborts the whole constructor.
                double val = object.getDouble(key);
                pars.put(key, val);
            }
        }

        /**
         * Starts with an empty map for callers to fill through pars.
         */
        public MapPropertyBuilder(){}

        public Property makeProperty(){
            String json = "{\n" +
                    "        \"args\" : {\n";
            // The counter i tracks position, so the last entry ends with a bare newline and each
            // earlier one with a comma, and no trailing comma is left. For example, pars {a=1.0,
            // b=2.0} gives "a" : 1.000000, then "b" : 2.000000 in whatever order the map yields.
            // An empty map skips the loop and yields an empty args object.
            int keySetSize = pars.keySet().size();
            int i = 0;
            for(String key : pars.keySet()){
                // Unboxing the Double throws NullPointerException if a key is mapped to null.
                double value = pars.get(key);
                ++i;
                // The key is joined into the format pattern itself, so keys must not contain % or
                // double-quote characters. A % would be read as format syntax, and a quote would
                // end the JSON string.
                String kv = String.format(Locale.ENGLISH, "\""+ key + "\" : %f", value);
                if(i == keySetSize){
                    kv += "\n";
                }else{
                    kv += ", \n";
                }
                json += kv;
            }
            json += "        }\n" +
                    "    }";
            return new Property(json, true);
        }
    }
}
