package com.lorvinia.pulse.editor.effects;

import com.lorvinia.pulse.Property;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * TimeRemapping效果属性项.
 * 由于属性较多因此增加一个简单属性编辑器的内部类以方便设置. {@link PropertyBuilder} <br/>
 * <br/>
 * 简单属性编辑器方便您快速的使片段进行改变. <br/>
 * <br/>
 * <code><pre>
PropertyHolder holder = new PropertyHolder(p);
holder.nodes.clear();

RemappingNode node = new RemappingNode ();
node.realPos = 0;
node.targetPos = 1000000L; // 从0播放到第1秒播放
node.type = RemappingFunctionType.Linear;
holder.nodes.add(node);

node = new RemappingNode ();
node.realPos = 2000000L;
node.targetPos = 2000000L; // 暂停
node.type = RemappingFunctionType.Linear;
holder.nodes.add(node);

node = new RemappingNode ();
node.realPos = 3000000L;
node.targetPos = 4000000L; // 第3-4秒播放
node.type = RemappingFunctionType.Linear;
holder.nodes.add(node);

node = new RemappingNode ();
node.realPos = 9000000L;
node.targetPos = 8000000L; // 这部分倒播
node.type = RemappingFunctionType.Linear;
holder.nodes.add(node);

PropertyBuilder builder = new PropertyBuilder(holder);
</pre></code>
 * 
 * @see com.lorvinia.pulse.editor.effects.RemappingFunctionType TimeRemapping效果函数类型
 * @see com.lorvinia.pulse.editor.effects.AudioTimeRemappingEffect.RemappingNode TimeRemapping节点函数类型，用来描述时间重映射节点
 * @see com.lorvinia.pulse.editor.effects.AudioTimeRemappingEffect.PropertyHolder 属性持有人
 * @see com.lorvinia.pulse.editor.effects.AudioTimeRemappingEffect.PropertyBuilder 属性构造器，用来编码属性
 */
public class AudioTimeRemappingEffect
{
    /** 配置项: 重映射持续时间 (long) */
    public static final String CONFIG_REMAPPING_DURATION = "remapping-duration";
    /** 属性参数 */
    public static final String PROP_PARAM = "parameters";
    /** 音频效果类型标志 */
    public static final String TYPE_NAME = "a:TIME-REMAPPING";
    
    /**
     *  TimeRemapping节点函数类型, 用来描述时间重映射节点 
     */
    public static class RemappingNode
    {
        
        /**
         * Linear is set here so makeProperty can always call getTypeIndex on a new node. If a
         * node's type is later set to null, makeProperty throws NullPointerException.
         */
        public RemappingNode ()
        {
            this.realPos = 0L;
            this.targetPos = 0L;
            this.type = RemappingFunctionType.Linear;
        }
        /** 真实位置, 微秒级别 */
        public long realPos = 0L;
        /** 目标位置, 微秒级别 */
        public long targetPos = 0L;
        /** 过渡类型 */
        public RemappingFunctionType type;
    };
    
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
            String jsonText = p.toString();
            JSONObject jsonValue = new JSONObject(jsonText);
            JSONObject jsonObject = jsonValue.getJSONObject("v");
            
            // A missing "nodes" key leaves the list empty. A node without "function-type" keeps
            // the Linear type from its constructor.
            if (jsonObject.has("nodes"))
            {
                JSONArray nodes = jsonObject.getJSONArray("nodes");
                for (int i = 0; i < nodes.length(); i++)
                {
                    JSONObject object = nodes.getJSONObject(i);
                    
                    RemappingNode n = new RemappingNode ();
                    // Positions are in microseconds; for example, 1000000 is one second.
                    n.realPos = object.getLong("real-pos");
                    n.targetPos = object.getLong("target-pos");
                    n.type = RemappingFunctionType.values()[object.optInt("function-type")];
                    this.nodes.add(n);
                }
            }
        }
        
        /** 属性中保存的节点    */
        public ArrayList<RemappingNode>  nodes = new ArrayList<RemappingNode>();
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
        
        /**
         * 属性构造器，用来编码属性
         */
        public PropertyBuilder()
        {
            
        }
        
        /**
         * A null holder keeps the empty default, which makes makeProperty produce {"nodes":[]}.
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
            // Output puts "nodes" at the top level, not inside "v" where the holder reads it.
            // Nodes are written in list order, unsorted.
            JSONObject jsonValue = new JSONObject();
            
            JSONArray jsonArray = new JSONArray();

            // With no nodes the loop is skipped, but "nodes" is still written as an empty array.
            if (!this.holder.nodes.isEmpty())
            {
                Iterator<RemappingNode > iter = this.holder.nodes.iterator();
                while (iter.hasNext())
                {
                    RemappingNode node = iter.next();
                    
                    JSONObject object = new JSONObject();
                    object.put("real-pos", node.realPos);
                    object.put("target-pos", node.targetPos);
                    object.put("function-type", node.type.getTypeIndex());
                    jsonArray.put(object);
                }
            }
            
            jsonValue.put("nodes", jsonArray);
            String text = jsonValue.toString();
            
            return new Property(text, true);
        }
        
        /** 属性   */
        public PropertyHolder holder = new PropertyHolder();
    }
}
