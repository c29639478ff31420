package com.lorvinia.pulse.editor.effects;

import com.lorvinia.pulse.Property;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 场景效果数据定义
 * 
 */
public class LorviniaSceneEffect
{
	/** 效果类型名称 */
	public static final String TYPE_NAME = "v:LORVINIA-SCENE";
	/** 效果参数名称 */
	public static final String PROP_PARAM = "parameters";
	/** 配置项目 (场景名称) */
	public static final String CONFIG_NAME = "name";

	/**
	 * 属性构建器
	 * 
	 */
	public static class PropertyBuilder
	{
		public PropertyHolder holder = new PropertyHolder();

		/**
		 * 属性构建器
		 * 
		 */
		public PropertyBuilder()
		{

		}

		/**
		 * 获取属性保持器
		 * 
		 * @param propertyHolder
		 *            属性保持器
		 */
		public PropertyBuilder(PropertyHolder propertyHolder)
		{
			// A null argument keeps the default holder with begin and end at 0.
			if (propertyHolder != null)
				this.holder = propertyHolder;
		}

		public Property makeProperty()
		{
			// Only begin and end are written, as whole numbers via %d.
			String json = String
					.format(Locale.US, "{\n    \"begin\" : %d,\n    \"end\" : %d\n}", this.holder.begin, this.holder.end);
			return new Property(json, true);
		}
	}

	/**
	 * 属性持有者, 用于获取参数数据
	 * 
	 */
	public static class PropertyHolder
	{
		/** 开始时间 */
		public long begin;
		/** 结束时间 */
		public long end;

		public PropertyHolder()
		{
			this.begin = 0;
			this.end = 0;
		}

		/**
		 * 依据 json 获取属性配置
		 * 
		 * @param property
		 *            效果属性
		 */
		public PropertyHolder(Property property)
		{
			// Both "begin" and "end" must be present under "v". A missing one throws
			// JSONException, and no defaults apply.
			String json = property.toString();
			JSONObject mainJson = new JSONObject(json);
			JSONObject dataJson = mainJson.getJSONObject("v");

			this.begin = dataJson.getLong("begin");
			this.end = dataJson.getLong("end");
		}
	}
}
