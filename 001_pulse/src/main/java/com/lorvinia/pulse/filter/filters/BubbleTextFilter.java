/*
 * Builds and parses the JSON used by a bubble text filter. PropertyBuilder formats a holder's
 * scale, rotation, position and text list into a JSON object. InteractionInfo reads a returned
 * property whose "v" object holds size, position, rotation, scale and rectangles. The constants at
 * the end are config and property keys.
 */
package com.lorvinia.pulse.filter.filters;

import android.graphics.RectF;
import android.util.Log;

import com.lorvinia.pulse.Property;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BubbleTextFilter {

    public static class PropertyHolder {
        public double scale = 1;
        public double rotate = 0;
        public double posX = 0.5;
        public double posY = 0.5;

        public ArrayList<String> texts = new ArrayList<>();
    }

    public static class PropertyBuilder {
        public PropertyHolder holder = new PropertyHolder();

        public PropertyBuilder() {
        }

        /**
         * A null holder keeps the default one: scale 1, rotation 0, position 0.5, 0.5 and no
         * texts.
         */
        public PropertyBuilder(PropertyHolder holder) {
            if (holder != null) {
                this.holder = holder;
            }
        }

        public Property makeProperty() {
            // %f prints six decimals, so the default scale is written as 1.000000. The "texts" key
            // is completed by the array appended below.
            String strParam = String.format(Locale.ENGLISH,
                                            "{\n" +
                                            "\"txt-scale\" : %f,\n"  +
                                            "\"txt-rotate\" : %f,\n" +
                                            "\"txt-pos\" : [%f, %f],\n\n" +
                                            "\"texts\" :",
                                            holder.scale,
                                            holder.rotate,
                                            holder.posX, holder.posY);
            strParam += "[";
            boolean bFirst = true;
            for (String str : holder.texts) {
                if (!bFirst) {
                    strParam += ",\n";
                }
                bFirst = false;
                // CRLF becomes LF, then the text is quoted as a JSON string: backslashes, quotes
                // and control characters are escaped. Example: the text line1, a newline, then
                // say "hi" becomes "line1\nsay \"hi\"".
                str = str.replace("\r\n", "\n");
                strParam += JSONObject.quote(str);
            }
            strParam += "]}";
            // The whole parameter string is written to the error log on every call.
            Log.e("Bubble", strParam);
            return new Property(strParam, true);
        }
    }


    public static class InteractionInfo {
        public double rotation = 0;
        public double posX = 0, posY = 0;
        public int width = 0;
        public int height = 0;
        public double scale = 1;
        public ArrayList<RectF> rects = new ArrayList<RectF>();

        /**
         * Each getter throws JSONException if its key or index is missing, so one absent field
         * fails the whole constructor.
         */
        public InteractionInfo(Property prop) throws JSONException {
            // {“v”:{“rects”:[[14, 28, 141, 96]],
            //       “scale”:0.493939, “pos”:[0.500000,0.514815], “rot”:-0.000000,
            //       “siz”:[281,207]}}
            String strJson = prop.toString();
            JSONObject rootObj = new JSONObject(strJson);
            JSONObject vObj = rootObj.getJSONObject("v");
            width = vObj.getJSONArray("siz").getInt(0);
            height = vObj.getJSONArray("siz").getInt(1);
            posX = vObj.getJSONArray("pos").getDouble(0);
            posY = vObj.getJSONArray("pos").getDouble(1);
            rotation = vObj.getDouble("rot");
            scale = vObj.getDouble("scale");
            JSONArray rectsArray= vObj.getJSONArray("rects");
            rects.clear();
            for (int i = 0; i < rectsArray.length(); i++) {
                float x = (float)rectsArray.getJSONArray(i).getDouble(0);
                float y = (float)rectsArray.getJSONArray(i).getDouble(1);
                // Each entry is read as x, y, width, height and turned into left, top, right,
                // bottom, so [14, 28, 141, 96] becomes RectF(14, 28, 155, 124).
                float r = x + (float)rectsArray.getJSONArray(i).getDouble(2);
                float b = y + (float)rectsArray.getJSONArray(i).getDouble(3);
                rects.add(new RectF(x, y, r, b));
            }
        }
    }


    public static final String TYPE_NAME = "BubbleText";

    public static final String CONFIG_MODEL = "model";
    public static final String CONFIG_FONT_DIR = "font-dir";


    public static final String PROP_PARAM = "parameters";
    public static final String PROP_INTERACTION_INFO = "interaction-info";
}
