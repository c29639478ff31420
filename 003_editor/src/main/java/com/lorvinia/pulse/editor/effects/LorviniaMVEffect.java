/*
 * Converts an MV effect's begin and end times to a JSON Property and back. PropertyBuilder formats
 * its holder with makeProperty. PropertyHolder(Property) reads both values from a top-level "v"
 * object.
 */
package com.lorvinia.pulse.editor.effects;

import com.lorvinia.pulse.Property;

import java.util.Locale;

import org.json.JSONObject;

/**
 * MV 效果数据定义
 * 
 */
public class LorviniaMVEffect
{
	/** 效果类型名称 */
	public static final String TYPE_NAME = "v:LORVINIA-STICKER";
	/** 效果参数名称 */
	public static final String PROP_PARAM = "parameters";
	/** 配置项目 (贴纸ID) */
	public static final String CONFIG_ID = "group";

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
			// A null argument keeps the holder created by the field initializer. A non-null one is
			// shared, so later edits to it still appear in makeProperty.
			if (propertyHolder != null)
				this.holder = propertyHolder;
		}

		/**
		 * 创建对应Property
		 */
		public Property makeProperty()
		{
			// With begin 0 and end 3000 this gives "begin" : 0 and "end" : 3000. Locale.US fixes
			// the number format.
			String json = String.format(Locale.US, "{\n    \"begin\" : %d,\n    \"end\" : %d\n}", holder.begin, holder.end);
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
			begin = 0;
			end = 0;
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

			// Both keys are required; getLong throws JSONException if either is absent.
			this.begin = dataJson.getLong("begin");
			this.end = dataJson.getLong("end");
		}
	}
}
