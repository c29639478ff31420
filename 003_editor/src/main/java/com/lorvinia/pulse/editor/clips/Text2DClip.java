/*
 * Describes a 2D text timeline clip: its type tag and config keys, plus helpers that turn the
 * clip's JSON text attributes into editable Java fields and back. PropertyHolder parses a
 * Property's toString() text as JSON and copies the fields of its "v" object. PropertyBuilder
 * formats a holder's fields into JSON text and wraps it in a new Property. A typical edit reads a
 * holder from the clip's attributes, changes fields, then builds and sets a new Property.
 * InteractionInfo reads size, position and rotation from a property's "v" object in the same way.
 */
package com.lorvinia.pulse.editor.clips;

import android.graphics.Color;

import com.lorvinia.pulse.Property;

import java.util.Locale;

import org.json.JSONObject;

/**
 * TimeLine 2D文字片段 <br/>
 * 由于属性较多因此增加一个简单属性编辑器的内部类以方便设置. {@link PropertyBuilder} <br/>
 * <br/>
 * 简单属性编辑器方便您快速的使片段进行改变. <br/>
 * <br/>
 * <code><pre>
private void updateClipAttributes()
{
    Property p = this.mOverlayClip.getAttributes();
    
    PropertyHolder holder = new PropertyHolder(p);
    Scale2Resolution(holder);
    
    PropertyBuilder b = new PropertyBuilder(holder);
    
    this.mOverlayClip.setAttributes(b.makeProperty());
}
</pre></code>
 * 
 * @see com.lorvinia.pulse.editor.clips.Text2DClip.Style 文字风格
 * @see com.lorvinia.pulse.editor.clips.Text2DClip.Alignment 对齐方式
 * @see com.lorvinia.pulse.editor.clips.Text2DClip.PropertyHolder 属性持有人
 * @see com.lorvinia.pulse.editor.clips.Text2DClip.PropertyBuilder 属性构造器，用来编码属性
 * @see com.lorvinia.pulse.editor.clips.Text2DClip.InteractionInfo 交互信息
 */
public class Text2DClip
{
    
    /** 配置项: 持续时间 (long) */
    public static final String CONFIG_DURATION = "duration";
    /** 属性参数 */
    public static final String PROP_PARAM = "parameters";
    /** 属性交互描述符, 描述交互信息以方便与用户交互 */
    public static final String PROP_INTERACTION_INFO = "interaction-info";
    /** 片段类型标志 */
    public static final String TYPE_NAME = "v:TEXT2D";
    
    /** 文字风格  */
    public static class Style
    {
        /** 普通文字 */
        public static final int NORMAL = 0;
        /** 带下划线 */
        public static final int UNDERLINE = 1;
    }
    
    /** 对齐方式 */
    public enum Alignment
    {
        /**
         * Each constant's value equals its ordinal (0, 1, 2). PropertyHolder decodes "txt-align"
         * with values()[n] while PropertyBuilder encodes it with getValue(), so reordering or
         * renumbering these breaks the round trip.
         */
        LEFT(0),
        CENTER(1),
        RIGHT(2);
        
        /**
         * Integer code written to and read from the "txt-align" field.
         */
        private final int value;
        private Alignment(int value)
        {
            this.value = value;
        }
        
        /**
         * 获取枚举值
         * 
         * @return
         */
        public int getValue()
        {
            return value;
        }
    };
    
    /**
     * 文字的交互信息, 用于实现与用户的交互 <br/>
     * 快速创建一个实例:  <br/>
     * <code><pre>
private void Scale2Resolution(PropertyHolder holder)
{
    
    InteractionInfo info = new InteractionInfo(p);
    
    int targetWidth = 1280;
    int targetHeight = 720;
    
    double scaleX = (double)targetWidth / info.width;
    double scaleY = (double)targetHeight / info.height;
}
</pre></code>
     * 
     */
    public static class InteractionInfo
    {
        /**
         * Every read uses get*, and nothing is caught here, so malformed text or a missing key
         * throws JSONException out of the constructor. "siz" holds [width, height] as ints and
         * "pos" holds [x, y] as doubles.
         */
        public InteractionInfo(Property p)
        {
            String jsonText = p.toString();
            JSONObject jsonValue = new JSONObject(jsonText);
            JSONObject jsonObject = jsonValue.getJSONObject("v");
            
            this.width = jsonObject.getJSONArray("siz").getInt(0);
            this.height = jsonObject.getJSONArray("siz").getInt(1);
            this.posX = jsonObject.getJSONArray("pos").getDouble(0);
            this.posY = jsonObject.getJSONArray("pos").getDouble(1);
            this.rotation = jsonObject.getDouble("rot");
        }
        /**
         * These initializers run before the constructor body despite their position, so the parsed
         * values assigned in the body are the ones that stay.
         */
        public double rotation = 0;
        public double posX = 0;
        public double posY = 0;
        public int width = 0;
        public int height = 0;
    }
    
    /**
     * 文字属性持有人
     * 
     */
    public static class PropertyHolder
    {
        
        /**
         * Leaves every field at its initializer below: empty text and font, scales 1.0, alignment
         * CENTER, stroke width 0.1.
         */
        public PropertyHolder()
        {
            
        }
        
        /**
         * 使用一个已存在的属性值中提取
         * 
         * @param p
         */
        public PropertyHolder(Property p)
        {
            // Reads each field from the "v" object with get* calls, so a missing scalar or array
            // key, or one of the wrong type, throws JSONException.
            String jsonText = p.toString();
            JSONObject jsonValue = new JSONObject(jsonText);
            JSONObject jsonObject = jsonValue.getJSONObject("v");
            
            this.font = jsonObject.getString("ft");
            this.text = jsonObject.getString("txt");
            this.style = jsonObject.getInt("style");
            
            this.rotate = jsonObject.getDouble("txt-rotate");
            this.posX = jsonObject.getJSONArray("txt-pos").getDouble(0);
            this.posY = jsonObject.getJSONArray("txt-pos").getDouble(1);
            this.textScaleX = jsonObject.getJSONArray("txt-scale").getDouble(0);
            this.textScaleY = jsonObject.getJSONArray("txt-scale").getDouble(1);
            this.fontScale = jsonObject.getDouble("ft-scale");
            // The stored integer indexes Alignment.values() directly, so 2 gives RIGHT; a value
            // outside 0–2 throws ArrayIndexOutOfBoundsException.
            this.alignment = Alignment.values()[jsonObject.getInt("txt-align")];
            
            JSONObject jsonS = jsonObject.getJSONObject("stroke");
            if (jsonS != null)
            {
                this.strokeWidth = jsonS.getDouble("w");
                // Colors are stored as [r, g, b, a] with channels in 0–255, but Color.argb takes
                // alpha first, so index 3 is passed first. [255, 0, 0, 128] becomes
                // half-transparent red.
                int r = jsonS.getJSONArray("color").getInt(0);
                int g = jsonS.getJSONArray("color").getInt(1);
                int b = jsonS.getJSONArray("color").getInt(2);
                this.strokeColor = Color.argb(jsonS.getJSONArray("color").getInt(3), r, g, b);
            }
            
            JSONObject jsonF = jsonObject.getJSONObject("fill");
            if (jsonF != null)
            {
                int r = jsonF.getJSONArray("color").getInt(0);
                int g = jsonF.getJSONArray("color").getInt(1);
                int b = jsonF.getJSONArray("color").getInt(2);
                this.fillColor = Color.argb(jsonF.getJSONArray("color").getInt(3), r, g, b);
            }
            
            // The background color uses the same [r, g, b, a] layout, but it sits directly in "v"
            // rather than in a nested object.
            int r = jsonObject.getJSONArray("bg-color").getInt(0);
            int g = jsonObject.getJSONArray("bg-color").getInt(1);
            int b = jsonObject.getJSONArray("bg-color").getInt(2);
            this.bgColor = Color.argb(jsonObject.getJSONArray("bg-color").getInt(3), r, g, b);
        }
        
        /**
         * Initializers run before either constructor's body, so in the Property constructor the
         * parsed values replace these defaults, not the other way round.
         */
        public double posX = 0.5f;
        public double posY = 0.5f;
        
        public double textScaleX = 1.0f;
        public double textScaleY = 1.0f;
        public double fontScale = 1.0f;
        public double rotate = 0;
        
        public String text = "";
        public String font = "";
        public int style = Style.NORMAL;
        public Alignment alignment = Alignment.CENTER;
        
        /**
         * Colors are packed ARGB ints; makeProperty splits each back into 0–255 channels in r, g,
         * b, a order.
         */
        public double strokeWidth = 0.1;
        public int strokeColor = Color.BLACK;
        public int fillColor = Color.WHITE;
        public int bgColor = Color.TRANSPARENT;
    };
    
    /** 文字属性构造  */
    public static class PropertyBuilder
    {
        
        public PropertyBuilder()
        {
            
        }
        
        /**
         * A null holder keeps the builder's own default holder. A non-null one is shared by
         * reference, so later edits to it change what makeProperty writes.
         */
        public PropertyBuilder(PropertyHolder h)
        {
            if (h != null)
            {
                this.holder = h;
            }
        }
        
        /**
         * 获取属性
         * 
         * @return
         */
        public Property makeProperty()
        {
            // Formats with Locale.US, so doubles always use a '.' decimal separator whatever the
            // device locale. %f writes six decimals, so 0.5 becomes 0.500000. The output lists the
            // fields at top level, while the reading constructor takes them from a "v" object.
            PropertyHolder h = this.holder;
            
            // The text is pasted into a quoted JSON string, escaped as JSON. CRLF counts as a
            // single break, so "a\r\nb" becomes a\nb.
            String text = JSONObject.quote(h.text.replace("\r\n", "\n"));
            // JSONObject.quote returns the string wrapped in double quotes, and the template
            // already puts quotes around %s, so the outer pair is cut off. For input a"b, quote
            // gives "a\"b" and the inserted text is a\"b.
            text = text.substring(1, text.length() - 1);
            
            //@formatter:off 
            String jsonValue = String.format(Locale.US, "{\n" +
                "    \"ft\" : \"%s\",\n" +
                "    \"txt\" : \"%s\",\n" +
                "    \"style\" : %d,\n\n" + 
                
                "    \"ft-scale\" : %f,\n" +
                "    \"txt-rotate\" : %f,\n" +
                "    \"txt-pos\" : [%f, %f],\n" +
                "    \"txt-scale\" : [%f, %f],\n" +
                "    \"txt-align\" : %d,\n\n" + 
                
                "    \"stroke\" : {\n" +
                "        \"w\" : %f,\n" +
                "        \"color\" : [%d, %d, %d, %d]\n" +
                "    },\n\n" +
                
                "    \"fill\" : {\n" +
                "        \"color\" : [%d, %d, %d, %d]\n" +
                "    },\n    \n" +
                "    \"bg-color\" : [%d, %d, %d, %d]\n" +
                "}", 
                
                h.font,
                text,
                h.style,
                h.fontScale,
                h.rotate,
                h.posX,
                h.posY,
                h.textScaleX,
                h.textScaleY,
                h.alignment.getValue(),
                
                h.strokeWidth,
                Color.red(h.strokeColor),
                Color.green(h.strokeColor),
                Color.blue(h.strokeColor),
                Color.alpha(h.strokeColor),
                
                Color.red(h.fillColor),
                Color.green(h.fillColor),
                Color.blue(h.fillColor),
                Color.alpha(h.fillColor),
                
                Color.red(h.bgColor),
                Color.green(h.bgColor),
                Color.blue(h.bgColor),
                Color.alpha(h.bgColor));
            //@formatter:on
            
            return new Property(jsonValue, true);
        }
        
        /** 文字属性  */
        public PropertyHolder holder = new PropertyHolder();
    }
}
