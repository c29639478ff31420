/*
 * Converts text overlay settings between Java objects and JSON Property values. PropertyBuilder
 * serializes a PropertyHolder with font, text, style, scales, rotation, position, alignment, and
 * stroke, fill and background colours. PropertyHolder's Property constructor reads those same keys
 * back from the "v" member of a Property's JSON string. InteractionInfo reads a different key set,
 * siz, pos and rot, which gives a text box's integer size, centre and rotation. Colours are ints
 * in memory and [r, g, b, a] arrays of 0 to 255 in JSON.
 */
package com.lorvinia.pulse.filter.filters;

import android.graphics.Color;

import com.lorvinia.pulse.Property;

import java.util.Locale;

import org.json.JSONObject;
import org.lasque.tusdkpulse.core.utils.TLog;

/**
 * 归纳属性
 */
public class SimpleTextFilter {
    public static final String TYPE_NAME = "SimpleText";
    public final static String PROP_PARAM = "parameters";
    public final static String PROP_INTERACTION_INFO = "interaction-info";

/*
    {
        "ft" : "Optima",
        "txt" : "Hello World",
        "style" : 0,    //  0:正常样式, 1:下划线
        "pos" : [0.5, 0.5],    // 文字中心点位置
        "siz" : [w, h],
        "rot" : 0.0,    // 文字旋转角度
        "stroke" : {
             "w" : 10,      // 描边宽度
             "color" : [r, g, b, a]  // 描边颜色 0-255
        },
        "fill" : {          // 填充
             "color" : [r, g, b, a]
       },
        "bg-color" : [r, g, b, a] // 文字框背景颜色
    }
*/
    public static class PropertyHolder {
        /**
         * The defaults give empty text centred at (0.5, 0.5), unscaled and unrotated, with a black
         * stroke, white fill and a transparent background.
         */
        public String font = "";
        public String text = "";

        public double posX = 0.5;
        public double posY = 0.5;
        public double fontScale = 1.0;
        public double rotate = 0.0;
        public double textScaleX = 1.0;
        public double textScaleY = 1.0;

        /**
         * strokeWidth is a double written with %f, so the default 0.1 appears as 0.100000.
         */
        public double strokeWidth = 0.1;
        public int strokeColor = Color.BLACK;
        public int fillColor = Color.WHITE;
        public int bgColor = Color.TRANSPARENT;

        public Alignment alignment = Alignment.CENTER;
        public int style = Style.NORMAL;

        public PropertyHolder() {
        }

        /**
         * Every key read here is required; a missing one makes the getter throw, so no partly
         * filled holder reaches the caller.
         */
        public PropertyHolder(Property property) {
            String jsonStr = property.toString();
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONObject v = jsonObject.getJSONObject("v");

            this.font = v.getString("ft");
            this.text = v.getString("txt");

            this.style = v.getInt("style");
            this.rotate = v.getDouble("txt-rotate");
            this.posX = v.getJSONArray("txt-pos").getDouble(0);
            this.posY = v.getJSONArray("txt-pos").getDouble(1);
            this.textScaleX = v.getJSONArray("txt-scale").getDouble(0);
            this.textScaleY = v.getJSONArray("txt-scale").getDouble(1);
            this.fontScale = v.getDouble("ft-scale");
            // Uses the int as an index into values(). 0, 1 and 2 map to LEFT, CENTER and RIGHT
            // because each value equals its ordinal; any other number throws
            // ArrayIndexOutOfBoundsException.
            this.alignment = Alignment.values()[v.getInt("txt-align")];

            JSONObject stroke = v.getJSONObject("stroke");
            if (stroke != null) {
                this.strokeWidth = stroke.getDouble("w");
                int r = stroke.getJSONArray("color").getInt(0);
                int g = stroke.getJSONArray("color").getInt(1);
                int b = stroke.getJSONArray("color").getInt(2);
                int a = stroke.getJSONArray("color").getInt(3);
                // Color.argb takes alpha first while the JSON array is ordered r, g, b, a; [0, 0,
                // 0, 255] gives opaque black.
                this.strokeColor = Color.argb(a, r, g, b);
            }

            JSONObject fill = v.getJSONObject("fill");
            if (fill != null) {
                int r = fill.getJSONArray("color").getInt(0);
                int g = fill.getJSONArray("color").getInt(1);
                int b = fill.getJSONArray("color").getInt(2);
                int a = fill.getJSONArray("color").getInt(3);
                this.fillColor = Color.argb(a, r, g, b);
            }

            // The background colour has no enclosing object and is read straight from the bg-color
            // array.
            int r = v.getJSONArray("bg-color").getInt(0);
            int g = v.getJSONArray("bg-color").getInt(1);
            int b = v.getJSONArray("bg-color").getInt(2);
            int a = v.getJSONArray("bg-color").getInt(3);
            this.bgColor = Color.argb(a, r, g, b);
        }
    }

    public static class PropertyBuilder {
        public PropertyHolder holder = new PropertyHolder();

        public PropertyBuilder() {
        }

        /**
         * A null holder keeps the fresh default holder, so a null argument does not leave the
         * builder without one.
         */
        public PropertyBuilder(PropertyHolder holder) {
            if (holder != null) {
                this.holder = holder;
            }
        }

        /**
         * Fills the template with %s, %d and %f under Locale.ENGLISH so decimals use a dot
         * whatever the device locale; a posX of 0.5 is written 0.500000. Each colour is split with
         * Color.red, green, blue and alpha into four numbers from 0 to 255.
         */
        public Property makeProperty() {
            String json = String.format(Locale.ENGLISH, "{\n" +
                            "    \"ft\" : \"%s\",\n" +
                            "    \"txt\" : %s,\n" +
                            "    \"style\" : %d,\n" +
                            "\n" +
                            "    \"ft-scale\" : %f,\n" +
                            "    \"txt-rotate\" : %f,\n" +
                            "    \"txt-pos\" : [%f, %f],\n" +
                            "    \"txt-scale\" : [%f, %f],\n" +
                            "    \"txt-align\" : %d,\n" +
                            "\n" +
                            "    \"stroke\" : {\n" +
                            "        \"w\" : %f,\n" +
                            "        \"color\" : [%d, %d, %d, %d]\n" +
                            "    },\n" +
                            "\n" +
                            "    \"fill\" : {\n" +
                            "        \"color\" : [%d, %d, %d, %d]\n" +
                            "    },\n" +
                            "    \n" +
                            "    \"bg-color\" : [%d, %d, %d, %d]\n" +
                            "}",
                    holder.font,
                    // 转义反斜杠、引号和控制字符，保证生成合法的 JSON 字符串（CRLF 先变为 LF）
                    JSONObject.quote(holder.text.replace("\r\n", "\n")),
                    holder.style,
                    holder.fontScale,
                    holder.rotate,
                    holder.posX, holder.posY,
                    holder.textScaleX, holder.textScaleY,
                    holder.alignment.getValue(),
                    holder.strokeWidth,
                    Color.red(holder.strokeColor), Color.green(holder.strokeColor), Color.blue(holder.strokeColor), Color.alpha(holder.strokeColor),
                    Color.red(holder.fillColor), Color.green(holder.fillColor), Color.blue(holder.fillColor), Color.alpha(holder.fillColor),
                    Color.red(holder.bgColor), Color.green(holder.bgColor), Color.blue(holder.bgColor), Color.alpha(holder.bgColor));

            // Logs the generated JSON through TLog on each call, including the text.
            TLog.e("sample text json %s", json);

            return new Property(json, true);
        }
    }

    /**
     * Read-only view of the text box's placement as reported in a Property: integer width and
     * height from siz, the centre from pos and the rotation from rot.
     */
    public static class InteractionInfo {
        public double rotation = 0;
        public double posX = 0;
        public double posY = 0;
        public int width = 0;
        public int height = 0;

        /**
         * Like the holder constructor, it requires the "v" member and every key; a missing one
         * throws.
         */
        public InteractionInfo(Property property) {
            String jsonStr = property.toString();
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONObject v = jsonObject.getJSONObject("v");

            this.width = v.getJSONArray("siz").getInt(0);
            this.height = v.getJSONArray("siz").getInt(1);
            this.posX = v.getJSONArray("pos").getDouble(0);
            this.posY = v.getJSONArray("pos").getDouble(1);
            this.rotation = v.getDouble("rot");
        }
    }

    /**
     * Each constant carries an explicit value equal to its ordinal; makeProperty writes that value
     * and the parsing constructor indexes values() with it, so the two must stay in step.
     */
    public enum Alignment {
        LEFT(0),
        CENTER(1),
        RIGHT(2);

        private final int value;

        Alignment(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Plain int constants rather than an enum, so style is stored and written as a bare number.
     */
    public static class Style {
        // 0:正常样式, 1:下划线
        public final static int NORMAL = 0;
        public final static int UNDERLINE = 1;
    }
}
