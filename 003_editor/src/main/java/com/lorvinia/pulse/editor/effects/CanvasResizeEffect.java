/*
 * Describes the canvas resize video effect and converts its JSON parameters to and from editable
 * Java fields. The background is a solid color, a blur or an image, chosen by the "t" string. Each
 * kind stores different data under "v", and an image adds its path under "p". Every kind also
 * carries a "pzr" object with pan, zoom and rotation. PropertyHolder parses a Property's
 * toString() text and takes these values from its "v" object. PropertyBuilder picks the template
 * for holder.type and formats the fields into a new Property. InteractionInfo separately reads
 * size, position and rotation, and catches JSON errors instead of throwing them.
 */
package com.lorvinia.pulse.editor.effects;

import android.graphics.Color;

import com.lorvinia.pulse.Property;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 画布resize 效果项
 * <br/>
 * 由于属性较多因此增加一个简单属性编辑器的内部类以方便设置. {@link PropertyBuilder}
 * <br/>
 * 简单属性编辑器方便您快速的使片段进行改变.
 * <br/>
 * <code><pre>
Property p = this.mOverlayFileClip.getAttributes();

PropertyHolder holder = new PropertyHolder(p);
..

PropertyBuilder b = new PropertyBuilder(holder);
p = b.makeProperty();
this.mOverlayFileClip.setAttributes(p);
</pre></code>
 * 
 * @see com.lorvinia.pulse.editor.effects.CanvasResizeEffect.PropertyHolder 属性持有人
 * @see com.lorvinia.pulse.editor.effects.CanvasResizeEffect.PropertyBuilder 属性构造器，用来编码属性
 * @see com.lorvinia.pulse.editor.effects.CanvasResizeEffect.BackgroundType 背景类型
 * @see com.lorvinia.pulse.editor.effects.CanvasResizeEffect.InteractionInfo 交互信息
 */
public class CanvasResizeEffect
{
    /** 配置项: 宽 (int) */
    public static final String CONFIG_WIDTH = "width";
    /** 配置项: 高 (int) */
    public static final String CONFIG_HEIGHT = "height";
    /** 属性参数    */
    public static final String PROP_PARAM = "parameters";
    /** 属性交互描述符, 描述交互信息以方便与用户交互 */
    public static final String PROP_INTERACTION_INFO = "interaction-info";
    /** 效果类型标志 */
    public static final String TYPE_NAME = "v:RESIZE";
    
    /** 背景类型 */
    public enum BackgroundType
    {
        /** 颜色  */
        COLOR,
        /** 模糊 */
        BLUR,
        /** 图像 */
        IMAGE
    };

    /**
     * 属性持有人
     * <br/>
快速创建一个实例:  <br/>
<code><pre>
PropertyHolder holder = new PropertyHolder(p);
..
</pre></code>
     * 
     */
    public static class PropertyHolder
    {
        
        /**
         * 属性持有人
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
            // Reads the "t" tag first to decide which other keys exist. An unrecognised tag
            // matches no branch, so type stays COLOR with the default black color, while "pzr" is
            // still read.
            String jsonText = p.toString();
            JSONObject jsonValue = new JSONObject(jsonText);
            JSONObject jsonObject = jsonValue.getJSONObject("v");
            
            String type = jsonObject.getString("t");
            if (type.equals("color"))
            {
                this.type = BackgroundType.COLOR;
                
                // For color, "v" is an array of four channels in 0–1, in r, g, b, a order. Each
                // channel is scaled by 255 and rounded, so 0.5 gives 128.
                JSONArray jsonV = jsonObject.getJSONArray("v");
                int r = (int)Math.round(jsonV.getDouble(0) * 255);
                int g = (int)Math.round(jsonV.getDouble(1) * 255);
                int b = (int)Math.round(jsonV.getDouble(2) * 255);
                int a = (int)Math.round(jsonV.getDouble(3) * 255);
                // Color.argb takes alpha first, so the array's fourth entry goes first. For [1, 0,
                // 0, 0.5] this gives argb(128, 255, 0, 0), since 0.5 × 255 = 127.5 rounds to 128.
                this.color = Color.argb(a, r, g, b);
            }
            else if (type.equals("blur"))
            {
                this.type = BackgroundType.BLUR;
                // For blur, "v" is a single number rather than an array, and it is read straight
                // into blurStrength.
                this.blurStrength = jsonObject.getDouble("v");
            }
            else if (type.equals("image"))
            {
                this.type = BackgroundType.IMAGE;
                
                this.image = jsonObject.getString("p");
                // An image background also carries a blur strength under "v", next to its path
                // under "p".
                this.blurStrength = jsonObject.getDouble("v");
            }
            
            // Pan, zoom and rotation are read for every type. "p" here is the [x, y] pan pair
            // inside "pzr", not the image path key of the same name one level up.
            JSONObject pzr = jsonObject.getJSONObject("pzr");
            if (pzr != null)
            {
                this.panX = pzr.getJSONArray("p").getDouble(0);
                this.panY = pzr.getJSONArray("p").getDouble(1);
                this.zoom = pzr.getDouble("z");
                this.rotate = pzr.getDouble("r");
            }
        }
        
        /** 背景类型  */
        public BackgroundType type = BackgroundType.COLOR;
        /** 背景颜色  */
        public int color = Color.BLACK;
        
        /** 背景图像 */
        public String image;
        /** 模糊强度 */
        public double blurStrength = 0.5f;

        /** X轴位移 */
        public double panX = 0.5f;
        /** Y轴位移 */
        public double panY = 0.5f;
        /** 缩放 */
        public double zoom = 1.0f;
        /** 旋转角度 */
        public double rotate = 0.0f;
    };
    
    /** 
     * 属性构造器，用来编码属性 <br/>
快速创建一个实例:  <br/>
<code><pre>
PropertyHolder holder = new PropertyHolder(p);
..

PropertyBuilder b = new PropertyBuilder(holder);
p = b.makeProperty();
this.mOverlayFileClip.setAttributes(p);
</pre></code>
     */
    public static class PropertyBuilder
    {
        /** 构造属性构造器  */
        public PropertyBuilder()
        {
            
        }
        
        /**
         * A null holder keeps the default holder: COLOR, black, pan 0.5/0.5, zoom 1, no rotation.
         * A non-null holder is used by reference.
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
            // Only a null type matches none of the three branches of this three-constant enum; in
            // that case jsonValue is passed on unchanged.
            String jsonValue = "";
            // Channels are divided by 255.0 to write the 0–1 values the reader expects. Locale.US
            // keeps '.' as the decimal separator, and %f keeps six decimals, so 128 is written as
            // 0.501961, and round(0.501961 × 255) reads back as 128.
            if (this.holder.type == BackgroundType.COLOR)
            {
                //@formatter:off 
                jsonValue = String.format(Locale.US, "{\n" + 
                    "                    \"t\" : \"color\",\n" +
                    "                    \"v\" : [%f, %f, %f, %f],\n" +
                    "                   \n" +
                    "                    \"pzr\" : {\n" +
                    "                        \"p\" : [%f, %f],\n" +
                    "                        \"z\" : %f,\n" +
                    "                        \"r\" : %f\n" +
                    "                    }\n" +
                    "               }",
    
                Color.red(this.holder.color) /255.0,
                Color.green(this.holder.color)/255.0,
                Color.blue(this.holder.color)/255.0,
                Color.alpha(this.holder.color)/255.0,
                this.holder.panX,
                this.holder.panY,
                this.holder.zoom,
                this.holder.rotate);
                //@formatter:on
                
            }
            else if (this.holder.type == BackgroundType.BLUR)
            {
                //@formatter:off 
                jsonValue = String.format(Locale.US, "{\n" + 
                    "                    \"t\" : \"blur\",\n" +
                    "                    \"v\" : %f,\n" +
                    "                   \n" +
                    "                    \"pzr\" : {\n" +
                    "                        \"p\" : [%f, %f],\n" +
                    "                        \"z\" : %f,\n" +
                    "                        \"r\" : %f\n" +
                    "                    }\n" +
                    "               }",
    
                    this.holder.blurStrength,
                this.holder.panX,
                this.holder.panY,
                this.holder.zoom,
                this.holder.rotate);
                //@formatter:on
            }
            else if (this.holder.type == BackgroundType.IMAGE)
            {
                //@formatter:off 
                jsonValue = String.format(Locale.US, "{\n" + 
                    "                    \"t\" : \"image\",\n" +
                    "                    \"p\" : \"%s\",\n" +
                    "                    \"v\" : %f,\n" +
                    "                   \n" +
                    "                    \"pzr\" : {\n" +
                    "                        \"p\" : [%f, %f],\n" +
                    "                        \"z\" : %f,\n" +
                    "                        \"r\" : %f\n" +
                    "                    }\n" +
                    "               }",

                this.holder.image, 
                this.holder.blurStrength,
                this.holder.panX,
                this.holder.panY,
                this.holder.zoom,
                this.holder.rotate);
                //@formatter:on
            }
            
            // All three templates write the same "pzr" block, so pan, zoom and rotation survive a
            // round trip whatever the background type.
            return new Property(jsonValue, true);
        }
        
        /** 属性   */
        public PropertyHolder holder = new PropertyHolder();
    }
    
    /**
     * 交互信息, 用于实现与用户的交互
     * <br/>
快速创建一个实例: 
<code><pre>
if (!this.mOverlayFileClip.getProperty(OverlayFileClip.PROP_INTERACTION_INFO).isEmpty())
{
    CanvasResizeEffect.InteractionInfo info = new CanvasResizeEffect.InteractionInfo(mOverlayFileClip.getProperty(OverlayFileClip.PROP_INTERACTION_INFO));
    
    int resWidth = this.mOverlayFileClip.getOutputVideoWidth();
    int resHeight = this.mOverlayFileClip.getOutputVideoHeight();
    
    double scaleX = (double)info.width/ resWidth;
    double scaleY = (double)info.height/ resHeight;
}
</pre></code>
     * 
     */
    public static class InteractionInfo
    {
        /**
         * JSON errors are caught and printed, so construction does not fail on bad JSON. Fields
         * assigned before the failing read keep their parsed values, and the rest stay 0. For
         * example, a property without "rot" gives real size and position but rotation 0.
         */
        public InteractionInfo(Property p)
        {
            String jsonText = p.toString();
            try
            {
                JSONObject jsonValue = new JSONObject(jsonText);
                JSONObject jsonObject = jsonValue.getJSONObject("v");
                
                this.width = jsonObject.getJSONArray("siz").getInt(0);
                this.height = jsonObject.getJSONArray("siz").getInt(1);
                this.posX = jsonObject.getJSONArray("pos").getDouble(0);
                this.posY = jsonObject.getJSONArray("pos").getDouble(1);
                this.rotation = jsonObject.getDouble("rot");
                
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        /**
         * These initializers run before the constructor body despite their position, so they are
         * the fallback for reads that fail rather than overwriting ones that succeed.
         */
        public double rotation = 0;
        public double posX = 0;
        public double posY = 0;
        public int width = 0;
        public int height = 0;
    }
}
