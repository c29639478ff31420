/*
 * Describes a time remapping as an ordered list of nodes, each mapping a real position to a target
 * position with an easing curve, and converts that list to and from JSON.
 * PropertyBuilder.makeProperty writes the holder's nodes into a "nodes" array with org.json.
 * PropertyHolder(Property) rebuilds RemappingNode objects from the same array under "v".
 */
package com.lorvinia.pulse.editor.effects;

import com.lorvinia.pulse.Property;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lasque.tusdkpulse.core.utils.TLog;

/**
 * 视频时间重映射效果数据定义
 * 
 */
public class VideoTimeRemappingEffect {
	/** 效果类型名称 */
	public static final String TYPE_NAME = "v:TIME-REMAPPING";
	/** 配置项目 (重映射持续时间) */
	public static final String CONFIG_REMAPPING_DURATION = "remapping-duration";
	/** 效果参数名称 */
	public static final String PROP_PARAM = "parameters";

	/**
	 * 属性构建器
	 *
	 */
	public static class PropertyBuilder {
		/**
		 * A null constructor argument keeps this default holder with an empty node list.
		 */
		public PropertyHolder holder = new PropertyHolder();

		/**
		 * 属性构建器
		 *
		 */
		public PropertyBuilder() {

		}

		/**
		 * 获取属性保持器
		 *
		 * @param propertyHolder 属性保持器
		 */
		public PropertyBuilder(PropertyHolder propertyHolder) {
			if (propertyHolder != null)
				this.holder = propertyHolder;
		}

		/**
		 * An empty list still writes "nodes":[]. For example, a node with realPos 1000, targetPos
		 * 2000 and QuadEaseIn becomes an object with real-pos 1000, target-pos 2000 and
		 * function-type 1.
		 */
		public Property makeProperty() {
			JSONObject jsonObject = new JSONObject();
			JSONArray jsonArray = new JSONArray();

			if(!holder.nodes.isEmpty()){
				for(RemappingNode node : holder.nodes){
					JSONObject nodeObj = new JSONObject();
					nodeObj.put("real-pos", node.realPos);
					nodeObj.put("target-pos", node.targetPos);
					nodeObj.put("function-type",node.type.getTypeIndex());
					jsonArray.put(nodeObj);
				}
			}
			jsonObject.put("nodes",jsonArray);
			String json = jsonObject.toString();
			// The finished JSON is logged through TLog.e.
			TLog.e("json : %s",json);
			return new Property(json, true);
		}
	}

	/**
	 * 属性持有者, 用于获取参数数据
	 *
	 */
	public static class PropertyHolder {

		public ArrayList<RemappingNode> nodes;

		public PropertyHolder(){
			this.nodes = new ArrayList<>();
		}

		/**
		 * Without "nodes" the list stays empty. Each node needs "real-pos" and "target-pos", or
		 * JSONException is thrown; without "function-type" it is Linear.
		 */
		public PropertyHolder(Property property){
			this.nodes = new ArrayList<>();

			String json = property.toString();
			JSONObject mainJson = new JSONObject(json);
			JSONObject dataJson = mainJson.getJSONObject("v");

			if(dataJson.has("nodes")){
				JSONArray array = dataJson.getJSONArray("nodes");
				for (int i = 0; i <array.length() ; i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					RemappingNode node = new RemappingNode();
					node.realPos = jsonObject.getLong("real-pos");
					node.targetPos = jsonObject.getLong("target-pos");
					// optInt falls back to 0, which is Linear. An index outside 0 to 12 throws
					// ArrayIndexOutOfBoundsException.
					node.type = RemappingFunctionType.values()[jsonObject.optInt("function-type")];
					nodes.add(node);
				}
			}
		}
	}
	/**
	 * By default a node maps position 0 to 0 with Linear easing.
	 */
	public static class RemappingNode {
		public long realPos = 0;
		public long targetPos = 0;
		public RemappingFunctionType type = RemappingFunctionType.Linear;
	}
}
