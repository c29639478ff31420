/*
 * Builds the parameter JSON for a canvas resize filter. The background is either a solid color or
 * a blur strength, and both share a "pzr" object of pan, zoom and rotate. CONFIG_WIDTH and
 * CONFIG_HEIGHT name its size settings.
 */
package com.lorvinia.pulse.filter.filters;

import android.graphics.Color;

import com.lorvinia.pulse.Property;

import java.util.Locale;

public class CanvasResizeFilter {
    public static final String TYPE_NAME ="CanvasResize";
    public static final String CONFIG_WIDTH = "width";
    public static final String CONFIG_HEIGHT = "height";
    public static final String PROP_PARAM = "parameters";


    public enum BackgroundType {
        COLOR,
        BLUR
    }


    public static class PropertyBuilder {
        public BackgroundType type = BackgroundType.COLOR;
        public int color = Color.BLACK;
        public double blurStrength = 0.5;
        public double panX = 0.5, panY = 0.5;
        public double zoom = 1.0;
        public double rotate = 0;


        public Property makeProperty() {
            String strParameters = "";
            if (type == BackgroundType.COLOR) {
                // The color is written as #RRGGBBAA with alpha last, so Color.BLACK becomes
                // "#000000FF".
                String strColor = String.format(Locale.ENGLISH, "#%02X%02X%02X%02X",
                                                Color.red(color),
                                                Color.green(color),
                                                Color.blue(color),
                                                Color.alpha(color));
                strParameters = String.format(Locale.ENGLISH,
                                              "{\n" +
                                              "                    \"t\" : \"color\",\n" +
                                              "                    \"v\" : \"%s\",\n" +
                                              "                   \n" +
                                              "                    \"pzr\" : {\n" +
                                              "                        \"p\" : [%f, %f],\n" +
                                              "                        \"z\" : %f,\n" +
                                              "                        \"r\" : %f\n" +
                                              "                    }\n" +
                                              "               }",
                                              strColor,
                                              panX, panY,
                                              zoom,
                                              rotate);
            } else if (type == BackgroundType.BLUR) {
                // The blur form puts the numeric strength in "v" instead of a quoted color, for
                // example 0.500000 at the default.
                strParameters = String.format(Locale.ENGLISH,
                                              "{\n" +
                                              "                    \"t\" : \"blur\",\n" +
                                              "                    \"v\" : %f,\n" +
                                              "                   \n" +
                                              "                    \"pzr\" : {\n" +
                                              "                        \"p\" : [%f, %f],\n" +
                                              "                        \"z\" : %f,\n" +
                                              "                        \"r\" : %f\n" +
                                              "                    }\n" +
                                              "               }",
                                              blurStrength,
                                              panX, panY,
                                              zoom,
                                              rotate);

            }
            // If type is null, neither branch runs and an empty string is passed to Property.
            return new Property(strParameters, true);
        }
    }
}
