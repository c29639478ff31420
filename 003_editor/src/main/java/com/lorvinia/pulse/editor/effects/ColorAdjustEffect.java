package com.lorvinia.pulse.editor.effects;

import com.lorvinia.pulse.Property;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * 色彩调整效果属性项
 * 由于属性较多因此增加一个简单属性编辑器的内部类以方便设置. {@link PropertyBuilder} <br/>
 * <br/>
 * 简单属性编辑器方便您快速的使片段进行改变. <br/>
 * <br/>
 * <code><pre>
Property p = this.mOverlayFileClip.getAttributes();

PropertyHolder holder = new PropertyHolder(p);
Iterator<PropertyItem> iter = holder.items.iterator();
while (iter.hasNext() )
{
    PropertyItem i = iter.next();
    if (i.name.equals(ColorAdjustEffect.PROP_TYPE_Exposure ))
    {
        i.values[0] = 0.5f;
    }
    else if (i.name.equals(ColorAdjustEffect.PROP_TYPE_Saturation  ))
    {
        i.values[0] = 0.5;
    }
    else if (i.name.equals(ColorAdjustEffect.PROP_TYPE_Contrast ))
    {
        i.values[0] = 0.5;
    }
    else if (i.name.equals(ColorAdjustEffect.PROP_TYPE_Brightness  ))
    {
        i.values[0] = 0.5;
    }
    else if (i.name.equals(ColorAdjustEffect.PROP_TYPE_Sharpen  ))
    {
        i.values[0] = 1.5;
    }
}

PropertyBuilder builder = new PropertyBuilder(holder);
</pre></code>
 * 
 * @see com.lorvinia.pulse.editor.effects.ColorAdjustEffect.PropertyHolder 属性持有人
 * @see com.lorvinia.pulse.editor.effects.ColorAdjustEffect.PropertyBuilder 属性构造器，用来编码属性
 * @see com.lorvinia.pulse.editor.effects.ColorAdjustEffect.PropertyItem 属性项
 */
public class ColorAdjustEffect
{
    /** 属性参数    */
    public static final String PROP_PARAM = "parameters";
    /** 属性类型 - 白平衡 */
    public static final String PROP_TYPE_WhiteBalance = "white-balance";
    /** 属性类型 - 高光阴影 */
    public static final String PROP_TYPE_HighlightShadow = "highlight-shadow";
    /** 属性类型 - 锐化 */
    public static final String PROP_TYPE_Sharpen = "sharpen";
    /** 属性类型 - 亮度  */
    public static final String PROP_TYPE_Brightness = "brightness";
    /** 属性类型 - 对比度 */
    public static final String PROP_TYPE_Contrast = "contrast";
    /** 属性类型 - 饱和度 */
    public static final String PROP_TYPE_Saturation= "saturation";
    /** 属性类型 - 曝光 */
    public static final String PROP_TYPE_Exposure= "exposure";
    /** 效果类型标志 */
    public static final String TYPE_NAME = "v:COLOR";
    
    /**
     * 属性持有人
     * <br/>
快速创建一个实例:  <br/>
<code><pre>
PropertyHolder holder = new PropertyHolder(p);
...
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
            // Here "v" is a JSON array rather than an object. Each element is one adjustment, with
            // its name under "n" and its values under "a".
            String jsonText = p.toString();
            JSONObject jsonValue = new JSONObject(jsonText);
            JSONArray jsonArray = jsonValue.getJSONArray("v");
         
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject object = jsonArray.getJSONObject(i);
                // Names are stored as read and are not checked against the PROP_TYPE constants, so
                // an unknown name survives a round trip.
                String name = object.getString("n");
                
                JSONArray jsonA = object.getJSONArray("a");
                // Only one- or two-value entries are kept. An "a" of any other length is dropped
                // and will not be written back by PropertyBuilder.
                if (jsonA.length() == 1)
                {
                    PropertyItem item = new PropertyItem(name, jsonA.getDouble(0));
                    this.items.add(item);
                }
                else if (jsonA.length() == 2)
                {
                    PropertyItem item = new PropertyItem(name, jsonA.getDouble(0), jsonA.getDouble(1));
                    this.items.add(item);
                }
            }
        }
        
        /** 属性中保存的参数  */
        public List<PropertyItem> items = new ArrayList<PropertyItem>();
    };
    
    /**
     * 属性构造器，用来编码属性
     *  <br/>
快速创建一个实例:  <br/>
<code><pre>
PropertyHolder holder = new PropertyHolder(p);
...

PropertyBuilder builder = new PropertyBuilder(holder);
Property p = builder.makeProperty();
</pre></code>
     * 
     */
    public static class PropertyBuilder
    {
        /** 构造属性构造器  */
        public PropertyBuilder()
        {
            
        }
        
        /**
         * A null holder keeps the empty default, so makeProperty then yields "[]".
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
            // The array is assembled by hand as text; an empty items list yields "[]".
            String jsonValue =  "[";
            
            // isFirst puts ",\n" before every item except the first, so there is no leading
            // separator.
            boolean isFirst = true;			
            Iterator<PropertyItem> iter = this.holder.items.iterator();
            while (iter.hasNext())
            {
                if (isFirst == false)
                {
                    jsonValue += ",\n";
                }
                
                isFirst = false;
                
                PropertyItem item = iter.next();
                // The length of values decides the shape: 1 writes [%f] and 2 writes [%f, %f].
                // Other lengths write no object. Example: sharpen 1.5 becomes "a" : [1.500000].
                if (item.values.length == 1)
                {
                    //@formatter:off 
                    String itemString = String.format(Locale.US, "{\n" +
                        "            \"n\" : \"%s\",\n" +
                        "            \"a\" : [%f]\n" +
                        "         }",

                    item.name,
                    item.values[0]);
                    //@formatter:on
                    
                    jsonValue += itemString;
                }
                else if (item.values.length == 2)
                {
                    //@formatter:off 
                    String itemString = String.format(Locale.US, "{\n" +
                        "            \"n\" : \"%s\",\n" +
                        "            \"a\" : [%f, %f]\n" +
                        "         }",

                    item.name,
                    item.values[0],
                    item.values[1]);
                    //@formatter:on
                    
                    jsonValue += itemString;
                }
            }
            
            jsonValue += "]";
            
            return new Property(jsonValue, true);
        }
        
        /** 属性   */
        public PropertyHolder holder = new PropertyHolder();
    }
    
    /**
     * 属性一项, 参阅{@link com.lorvinia.pulse.editor.effects.ColorAdjustEffect} 
     *
     */
    public static class PropertyItem
    {
        /**
         * 属性一项, 参阅{@link com.lorvinia.pulse.editor.effects.ColorAdjustEffect}  
     * @param name 属性命名 
     * @param value1 属性参数1
         */
        public PropertyItem(String name, double value1)
        {
            // The array size set by the chosen constructor, one or two, is what PropertyBuilder
            // uses to pick the output shape.
            this.name = name;
            this.values = new double[1];
            this.values[0] = value1;
        }
        
        /**
         * 属性一项, 参阅{@link com.lorvinia.pulse.editor.effects.ColorAdjustEffect} 
         * @param name 属性命名
         * @param value1 属性参数1
         * @param value2 属性参数2
         */
        public PropertyItem(String name, double value1, double value2)
        {
            // Two-value form, written as a two-element "a" array in stored order.
            this.name = name;
            this.values = new double[2];
            this.values[0] = value1;
            this.values[1] = value2;
        }
        
        /** 属性项名字  */
        public String name;
        /** 属性项取值 */
        public double[] values;
    }
}
