/*
 * Holds the key names for the Jigsaw filter and converts between its JSON properties and Java
 * objects in both directions. InteractionInfo reads a Property whose string form is a JSON object
 * with a "v" member holding the model size, the pit count and a list of layers, and turns each
 * layer's [x, y, width, height] rectangle into edges. PropertyBuilder owns one PropertyHolder. The
 * caller fills its ImageLayerInfo list and background colour, then makeProperty serializes the
 * layers and makeBackgroundColorProperty serializes the colour, each into its own Property. Both
 * builder methods read the holder as it stands at call time and leave it unchanged.
 */
package com.lorvinia.pulse.filter.filters;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lorvinia.pulse.Property;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lasque.tusdkpulse.core.utils.TLog;

/**
 * 归纳属性
 */
public class JigsawFilter {
    public static final String TYPE_NAME = "Jigsaw";

    // config
    public final static String CONFIG_MODEL_TYPE = "model-type";        /*<int> 读取模型文件的类型(当前模型文件有两种，一种是本地文件(id=1)，另一种是内联的JSON文件(id=2))*/
    public final static int TYPE_FILE = 1;
    public final static int TYPE_JSON = 2;
    public final static String CONFIG_WIDTH = "view-width";                 /* <int> 配置视图的宽度 */
    public final static String CONFIG_HEIGHT = "view-height";                /* <int> 配置视图的高度 */

    public final static String CONFIG_MODEL_PATH = "model-path";           /* <str> 模型路径（ CONFIG_MODEL_TYPE 为 1 时）*/
    public final static String CONFIG_MODEL_JSON = "model-json";           /* <str> 模型JSON内容（ CONFIG_MODEL_TYPE 为 2 时）*/

    /* jigsaw 拼图 */
    public final static String PROP_INTERACTION_INFO = "interaction-info";      /* <str> 交互数据示例 */

    public final static String PROP_PARAM = "parameters";                      /* 拼图模板配置 */
    public final static String PROP_PARAM_COLOR = "parameters-color";          /*<int> 整个拼图的背景颜色值 */

/*
    {
        "model-info": {
                "model-width": 1920,
                "model-height": 1080,
                "pits-count": 4
       },
        "layers": [{
            "index": 1,        // 图片index
                    "layer-type": 1,   // 类型 1:图片
                    "rotation": 0,     // 顺时针旋转的角度 0~360
                    "dsc-rect": [
                    0.5,
                    0.0,
                    0.5,
                    0.5
                    ],
            "path": "image2.png"
        },{
            "index": 1,        // 图片index
                    "layer-type": 1,   // 类型 1:图片
                    "rotation": 0,     // 顺时针旋转的角度 0~360
                    "dsc-rect": [
                    0.5,
                    0.5,
                    0.5,
                    0.5
                    ],
            "path": "image2.png"
        },{
            "index": 1,        // 图片index
                    "layer-type": 1,   // 类型 1:图片
                    "rotation": 0,     // 顺时针旋转的角度 0~360
                    "dsc-rect": [
                    0.0,
                    0.5,
                    0.5,
                    0.5
                    ],
            "path": "image2.png"
        },{
			"index": 2,        // 文本的index
					"layer-type": 2,   // 类型 2:文本
					"rotation": 0,     // 顺时针旋转的角度 0~360
					"dsc-rect": [
						0.0,
						0.0,
						0.5,
						0.5
						],
			"text": "Hello LorviNia"
		}
    ]
    }*/

    public static class InteractionInfo {
        /**
         * Model size and pit count are copied from the model-info object; all three are required,
         * so a missing key makes getInt throw.
         */
        public int modelWidth;
        public int modelHeight;
        public int pitsCount;
        /**
         * Filled by the parsing constructor in the order of the JSON layers array, one entry per
         * element.
         */
        public List<LayerInfo> layerInfos = new ArrayList<>();

        /**
         * One parsed layer; path and text stay null unless the JSON layer carries that key.
         */
        public static class LayerInfo {
            public int index = -1;
            public int layerType = 1;
            public int rotation = 0;
            public RectF dsc_rect;
            public String path;
            public String text;
        }


        public InteractionInfo(Property property) {
            String jsonStr = property.toString();
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Everything is read from the "v" member; if it is absent, getJSONObject throws and
            // the whole constructor fails rather than yielding a partial object.
            JSONObject v = jsonObject.getJSONObject("v");

            JSONObject modelInfo = v.getJSONObject("model-info");
            modelWidth = modelInfo.getInt("model-width");
            modelHeight = modelInfo.getInt("model-height");
            pitsCount = modelInfo.getInt("pits-count");

            // layer info
            JSONArray layers = v.getJSONArray("layers");
            // index, layer-type, rotation and dsc-rect are required on every layer; a layer
            // missing any of them stops parsing with an exception.
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                LayerInfo info = new LayerInfo();
                info.index = layer.getInt("index");
                info.layerType = layer.getInt("layer-type");
                info.rotation = layer.getInt("rotation");
                JSONArray rect = layer.getJSONArray("dsc-rect");
                RectF dsc_rect = new RectF();
                // dsc-rect is [x, y, width, height], stored as edges. So [0.5, 0.0, 0.5, 0.5] gives
                // left 0.5, top 0, right 1 and bottom 0.5.
                dsc_rect.set((float)rect.getDouble(0), (float)rect.getDouble(1), (float)(rect.getDouble(0) + rect.getDouble(2)), (float)(rect.getDouble(1) + rect.getDouble(3)));
                info.dsc_rect = dsc_rect;
                // path and text are optional and checked with has(), so a layer may carry either,
                // both or neither.
                if (layer.has("path")) {
                    info.path = layer.getString("path");
                }
                if (layer.has("text")) {
                    info.text = layer.getString("text");
                }
                layerInfos.add(info);
            }
        }
    }

    /**
     * Shared state between the caller and PropertyBuilder: the ordered image layers and a
     * background colour that defaults to opaque white.
     */
    public static class PropertyHolder {
        public List<ImageLayerInfo> layerInfos = new LinkedList<ImageLayerInfo>();
        public int backgroundColor = Color.WHITE;
    }

/*
    {
        "layers" : [
        {
            "index" : int,        拼图切片索引
                "rotation" : int,     顺时针旋转的角度 0~360
                "offset": [float ,float]      绘制图片的偏移量
                "scale" : float,
                "path" : "file path",      图片文件路径
                "padding" : [int,int,int,int],// left、top、right、bottom
                "isHorizontalFlip" : bool,  是否水平反转
                "isVerticallyFlip" : bool,  是否垂直反转
           }
        ]
    }    */
    public static class PropertyBuilder {
        public PropertyHolder holder = new PropertyHolder();

        /**
         * Builds the layers JSON by string concatenation, one object per ImageLayerInfo in list
         * order; an empty list yields a layers array with no entries.
         */
        public Property makeProperty() {
            String json = "{\n" +
                    "\"layers\" : [\n";
            for (int i = 0; i < holder.layerInfos.size(); i++) {
                ImageLayerInfo info = holder.layerInfos.get(i);
                // Locale.ENGLISH keeps a dot as the decimal separator for %f whatever the device
                // locale, so an offset of 0.5 is written 0.500000. The path goes through
                // JSONObject.quote, which escapes quotes and backslashes and wraps the result in
                // quotes.
                String str_info = String.format(Locale.ENGLISH, "{\n" +
                                "\"index\" : %d,\n" +
                                "\"rotation\" : %d, \n" +
                                "\"offset\" : [%f,%f], \n" +
                                "\"scale\" : %f, \n" +
                                "\"path\" : %s, \n" +
                                "\"padding\" : [%d,%d,%d,%d],\n" +
                                "\"isHorizontalFlip\" : %b,\n" +
                                "\"isVerticallyFlip\" : %b\n" +
                                "}",
                        info.index,
                        info.rotation,
                        info.offSet.x, info.offSet.y,
                        info.scale,
                        JSONObject.quote(info.path),
                        info.padding.left, info.padding.top, info.padding.right, info.padding.bottom,
                        info.isHorizontalFlip,
                        info.isVerticallyFlip);
                // A comma follows every entry except the last, so a two-layer list gives {..},{..}
                // with no trailing comma.
                if (i < holder.layerInfos.size() - 1) {
                    str_info += ",";
                }
                json += str_info;
            }
            json += "] \n" +
                    "}";
            // Logs the complete generated JSON through TLog on each call.
            TLog.e("property json %s", json);

            return new Property(json, true);
        }

        /**
         * Writes the background colour as [red, green, blue, alpha], each 0 to 255; the default
         * Color.WHITE gives [255,255,255,255] and 0x80FF0000 gives [255,0,0,128].
         */
        public Property makeBackgroundColorProperty() {
            String json = String.format(Locale.ENGLISH, "{\n" +
                            "\"color\" : [%d,%d,%d,%d] \n\n" +
                            "}",
                    Color.red(holder.backgroundColor),
                    Color.green(holder.backgroundColor),
                    Color.blue(holder.backgroundColor),
                    Color.alpha(holder.backgroundColor));

            return new Property(json, true);
        }
    }

    /**
     * Per-image settings read by makeProperty; the defaults mean no padding, scale 1.0, no
     * rotation, no flip and no offset.
     */
    public static class ImageLayerInfo {
        public int index = -1;
        public String path;
        /**
         * Padding is in integer units and is written as left, top, right, bottom, in that order.
         */
        public Rect padding = new Rect(0, 0, 0, 0);
        public double scale = 1.0;
        /**
         * Defaults to the whole unit square: left 0, top 0, right 1, bottom 1.
         */
        public RectF dsc_rect = new RectF(0, 0, 1.0f, 1.0f);
        public int rotation = 0;
        public boolean isHorizontalFlip = false;
        public boolean isVerticallyFlip = false;
        public PointF offSet = new PointF(0, 0);
    }
}
