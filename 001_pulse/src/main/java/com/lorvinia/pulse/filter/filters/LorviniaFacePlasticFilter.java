/*
 * Turns twenty face-shaping amounts into a JSON text and wraps it in a Property, alongside two
 * string constants for the filter type and the parameter key. Callers assign the public double
 * fields of PropertyBuilder directly and then call makeProperty, which reads whatever values are
 * set at that moment. No range is checked or clamped. The builder keeps no other state, so it can
 * be reused and called repeatedly.
 */
package com.lorvinia.pulse.filter.filters;

import com.lorvinia.pulse.Property;

import java.util.Locale;

/**
 * Holds no instance state; everything lives in the constants and the nested builder.
 */
public class LorviniaFacePlasticFilter {

    /**
     * Neither this nor PROP_PARAM is read by the builder below or appears in its output.
     */
    public static final String TYPE_NAME = "LorviniaFacePlastic";

    public static final String PROP_PARAM = "parameters";

    /**
     * 美型配置
     */
    public static class PropertyBuilder {
        /**
         * 额头高度
         */
        public double foreheadHeight = 0.0;

        /**
         * 瘦脸
         */
        public double faceSmall = 0.0;

        /**
         * 削脸颊
         */
        public double cheekThin = 0.0;

        /**
         * 窄脸
         */
        public double cheekNarrow = 0.0;

        /**
         * 瘦下颚骨
         */
        public double cheekBoneNarrow = 0.0;

        /**
         * 瘦颧骨
         */
        public double cheekLowBoneNarrow = 0.0;

        /**
         * 眉毛粗细
         */
        public double browThickness = 0.0;

        /**
         * 眉毛高低
         */
        public double browHeight = 0.0;

        /**
         * 眼睛大小
         */
        public double eyeEnlarge = 0.0;

        /**
         * 眼睛角度
         */
        public double eyeAngle = 0.0;

        /**
         * 眼睛间隔
         */
        public double eyeDistance = 0.0;

        /**
         * 眼睛高低
         */
        public double eyeHeight = 0.0;

        /**
         * 调整内侧眼角
         */
        public double eyeInnerConer = 0.0;

        /**
         * 调整外侧眼角
         */
        public double eyeOuterConer = 0.0;

        /**
         * 鼻子宽度
         */
        public double noseWidth = 0.0;

        /**
         * 鼻子高度
         */
        public double noseHeight = 0.0;

        /**
         * 人中长短
         */
        public double philterumThickness = 0.0;

        /**
         * 嘴巴大小
         */
        public double mouthWidth = 0.0;

        /**
         * 嘴唇厚度
         */
        public double lipsThickness = 0.0;

        /**
         * 下巴大小
         */
        public double chinThickness = 0.0;

        /**
         * Writes each field under a key spelled like the field. A fresh builder yields twenty
         * entries, all 0.000000. Unlike the LorviniaImageFilter builders, the values sit at the top
         * level rather than under "args".
         */
        public Property makeProperty() {
            // Template with exactly twenty %f slots in field order. The key text is literal and
            // separate from the Java field names, so renaming a field leaves its JSON key
            // unchanged. Adding a setting needs both a new slot here and a new argument below.
            String data = "{\n" +
                    "    \"foreheadHeight\" : %f,\n" +
                    "    \"faceSmall\" : %f, \n"+
                    "    \"cheekThin\" : %f,\n" +
                    "    \"cheekNarrow\" : %f,\n" +
                    "    \"cheekBoneNarrow\" : %f,\n" +
                    "    \"cheekLowBoneNarrow\" : %f,\n" +
                    "    \"browThickness\" : %f,\n" +
                    "    \"browHeight\" : %f,\n" +
                    "    \"eyeEnlarge\" : %f,\n" +
                    "    \"eyeAngle\" : %f,\n" +
                    "    \"eyeDistance\" : %f,\n" +
                    "    \"eyeHeight\" : %f,\n" +
                    "    \"eyeInnerConer\" : %f,\n" +
                    "    \"eyeOuterConer\" : %f,\n" +
                    "    \"noseWidth\" : %f,\n" +
                    "    \"noseHeight\" : %f,\n" +
                    "    \"philterumThickness\" : %f,\n" +
                    "    \"mouthWidth\" : %f,\n" +
                    "    \"lipsThickness\" : %f,\n" +
                    "    \"chinThickness\" : %f\n" +
                    "}";
            // Arguments fill the slots purely by position, so their order must follow the
            // template. Locale.ENGLISH keeps the decimal separator a dot on any device locale, and
            // %f rounds to six decimals: eyeEnlarge = 0.25 prints 0.250000, -1.5 prints -1.500000,
            // and 0.0000004 prints 0.000000. Too few arguments throw
            // MissingFormatArgumentException.
            String jsonProperty = String.format(Locale.ENGLISH,
                    data,
                    foreheadHeight,
                    faceSmall,
                    cheekThin,
                    cheekNarrow,
                    cheekBoneNarrow,
                    cheekLowBoneNarrow,
                    browThickness,
                    browHeight,
                    eyeEnlarge,
                    eyeAngle,
                    eyeDistance,
                    eyeHeight,
                    eyeInnerConer,
                    eyeOuterConer,
                    noseWidth,
                    noseHeight,
                    philterumThickness,
                    mouthWidth,
                    lipsThickness,
                    chinThickness
            );

            // The finished JSON text goes to Property unchanged, with the same true flag the other
            // builders in these classes pass.
            return new Property(jsonProperty, true);
        }
    }
}
