/*
 * Turns a filter effect's begin time, end time and blend weight into a JSON Property and parses
 * them back. PropertyHolder carries the three values. PropertyBuilder formats its holder with
 * makeProperty, and PropertyHolder(Property) reads the values from a top-level "v" object.
 */
package com.lorvinia.pulse.editor.effects;

import com.lorvinia.pulse.Property;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 滤镜效果数据定义
 * 
 */
public class LorviniaFilterEffect
{
	/** 效果类型名称 */
	public static final String TYPE_NAME = "v:LORVINIA-FILTER";
	/** 效果参数名称 */
	public static final String PROP_PARAM = "parameters";
	/** 配置项目 (滤镜名称) */
	public static final String CONFIG_CODE = "name";

	/**
	 * 属性构建器
	 * 
	 */
	public static class PropertyBuilder
	{
		/**
		 * The builder keeps a reference to this holder, so changes made to it after construction
		 * still show up in makeProperty.
		 */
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
			// A null argument leaves the default holder from the field initializer in place.
			if (propertyHolder != null)
				this.holder = propertyHolder;
		}

		public Property makeProperty()
		{
			// Locale.US keeps '.' as the decimal mark. For example, begin 1000, end 5000 and
			// strength 0.5 give "begin" : 1000, "end" : 5000 and {"mixied":0.500000}.
			String json = String
					.format(Locale.US, "{\n    \"begin\" : %d,\n    \"end\" : %d,\n    \"args\" : {\"mixied\":%f}\n}", this.holder.begin, this.holder.end, this.holder.strength);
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
		/** 混合权重 */
		public double strength;

		public PropertyHolder()
		{
			this.begin = 0;
			this.end = 0;
			this.strength = 0.5;
		}

		/**
		 * 依据 json 获取属性配置
		 * 
		 * @param property
		 *            效果属性
		 */
		public PropertyHolder(Property property)
		{
			String json = property.toString();
			JSONObject mainJson = new JSONObject(json);
			JSONObject dataJson = mainJson.getJSONObject("v");

			// getLong and getDouble throw JSONException when a key is missing, so all three values
			// must be present.
			this.begin = dataJson.getLong("begin");
			this.end = dataJson.getLong("end");
			this.strength = dataJson.getJSONObject("args").getDouble("mixied");
		}
	}
}
