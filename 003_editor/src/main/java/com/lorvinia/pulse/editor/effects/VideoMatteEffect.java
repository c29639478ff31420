/*
 * Carries matte (mask) shape settings and moves them between fields and JSON Properties.
 * PropertyHolder keeps rotation, center, size, radius, scale, diff and the invert flag.
 * PropertyBuilder.makeProperty writes all nine values. PropertyHolder(Property) reads back
 * whichever of them are present under "v" and keeps defaults for the rest. InteractionInfo is a
 * separate reader of the same keys that requires more of them, and MatteType pairs each shape with
 * a lowercase string.
 */
package com.lorvinia.pulse.editor.effects;

import android.graphics.PointF;

import com.lorvinia.pulse.Property;

import java.util.Locale;

import org.json.JSONObject;
import org.lasque.tusdkpulse.core.struct.TuSdkSizeF;
import org.lasque.tusdkpulse.core.utils.TLog;

/**
 * 蒙板效果数据定义
 * 
 */
public class VideoMatteEffect
{
	/** 效果类型名称 */
	public static final String TYPE_NAME = "v:MATTE";
	/** 效果参数名称 */
	public static final String PROP_PARAM = "parameters";
	/** 交互信息参数名称 */
	public static final String PROP_INTERACTION_INFO = "interaction-info";
	/** 蒙板类型 */
	public static final String CONFIG_MATTE_TYPE = "type";

	/**
	 * 属性构建器
	 * 
	 */
	public static class PropertyBuilder
	{
		/**
		 * The one-argument constructor stores the given holder itself, so later edits to that
		 * holder show up in makeProperty.
		 */
		public PropertyHolder holder;
		
		/**
		 * 属性构建器
		 * 
		 */
		public PropertyBuilder()
		{
			this.holder = new PropertyHolder();
		}

		/**
		 * 获取属性保持器
		 * 
		 * @param propertyHolder
		 *            属性保持器
		 */
		public PropertyBuilder(PropertyHolder propertyHolder)
		{
			this.holder = propertyHolder;
		}

		/**
		 * 创建对应Property
		 */
		public Property makeProperty()
		{
			// Locale.ENGLISH keeps '.' in every %f. invert is written by %b as true or false. size
			// is split into size-x and size-y, and center into center-x and center-y.
			String json = String
					.format(Locale.ENGLISH,"{ \n\"rotate\" : %f ,\n\"size-x\" : %f , \n\"size-y\" : %f , \n\"center-x\" : %f , \n\"center-y\" : %f , \n\"invert\" : %b , \n\"diff\" : %f , \n\"scale\" : %f ,\n\"radius\" : %f \n}", holder.rotate,holder.size.width,
							holder.size.height, holder.center.x, holder.center.y, holder.invert,holder.diff,holder.scale,holder.radius);
			return new Property(json, true);
		}
	}
	
	/**
	 * 属性持有者, 用于获取参数数据
	 * 
	 */
	public static class PropertyHolder
	{
		/**
		 * 旋转角度
		 */
		public double rotate;
		/**
		 * 中心点
		 */
		public PointF center;
		/**
		 * 尺寸
		 */
		public TuSdkSizeF size;
		
		/**
		 * 半径
		 */
		public double radius;
		
		/**
		 * 缩放
		 */
		public double scale;
		
		/**
		 * 差值
		 */
		public double diff;

		/**
		 * 是否反选
		 */
		public boolean invert;

		public PropertyHolder()
		{
			this.rotate = 0;
			this.center = new PointF(0,0);
			// The defaults are a 1x1 size at the origin, with no rotation, radius, scale or diff
			// and no inversion.
			this.size = new TuSdkSizeF(1,1);
			
			this.invert = false;
			this.diff = 0;
			this.scale = 0;
			this.radius = 0;
		}
		
		/**
		 * 依据 json 获取属性配置
		 * 
		 * @param property 效果属性
		 */
		public PropertyHolder(Property property)
		{
			// this() fills the defaults first, so any key missing from the JSON keeps its default
			// value.
			this();

			String json = property.toString();
			JSONObject mainJson = new JSONObject(json);
			JSONObject dataJson = mainJson.getJSONObject("v");

			if (dataJson.has("rotate"))
				this.rotate = dataJson.getDouble("rotate");

			// Width and height are applied only as a pair; JSON holding just one of them keeps the
			// 1x1 default. center-x and center-y below follow the same rule.
			if (dataJson.has("size-x")&&dataJson.has("size-y")) {
				
				double w = dataJson.getDouble("size-x");
				double h = dataJson.getDouble("size-y");
				
				this.size.width = (float) w;
				this.size.height = (float) h;
			}

			if (dataJson.has("center-x")&&dataJson.has("center-y")) {
				
				double x = dataJson.getDouble("center-x");
				double y = dataJson.getDouble("center-y");
				
				this.center.set((float) x, (float) y);
			}
			
			if (dataJson.has("invert"))
				this.invert = dataJson.getBoolean("invert");
			
			if (dataJson.has("diff"))
				this.diff = dataJson.getDouble("diff");
			if (dataJson.has("scale"))
				this.scale = dataJson.getDouble("scale");
			if (dataJson.has("radius"))
				this.radius = dataJson.getDouble("radius");
			
		}
	}
	/**
	 * Each constant's type field holds its lowercase shape string; for example, CIRCLE holds
	 * "circle".
	 */
	public static enum MatteType {
		
		NONE("none"),
		STAR("star"),
		LOVE("love"),
		LINEAR("linear"),
		MIRROR("mirror"),
		RECT("rect"),
		CIRCLE("circle");
		
		public String type;
		
		private MatteType(String type) {
			this.type = type;
		}
	}
	
	public static class InteractionInfo {
		
		/**
		 * 中心点
		 */
		public PointF center;
		/**
		 * 宽度
		 */
		public double width;
		/**
		 * 高度
		 */
		public double height;
		/**
		 * 旋转角度
		 */
		public double rotate;
		/**
		 * 反向
		 */
		public boolean inv;
		/**
		 * 缩放
		 */
		public double scale;
		/**
		 * 半径
		 */
		public double radius;
		/**
		 * 差值
		 */
		public double diff;
		
		public InteractionInfo(Property property) {
			String json = property.toString();
			// The raw JSON is logged through TLog.e before it is parsed.
			TLog.e("matte info " + json);
			JSONObject mainJson = new JSONObject(json);
			JSONObject dataJson = mainJson.getJSONObject("v");

			// Unlike in PropertyHolder, center-x, center-y, rotate, diff and invert are required
			// here; each throws JSONException if absent.
			float x  =(float) dataJson.getDouble("center-x");
			float y  =(float) dataJson.getDouble("center-y");
			
			center = new PointF(x, y);
			// Without both size keys, width and height stay 0. radius and scale below likewise
			// stay 0 when missing.
			if (dataJson.has("size-x")&&dataJson.has("size-y")) {
				
				center = new PointF(x, y);
				width = dataJson.getDouble("size-x");
				height = dataJson.getDouble("size-y");
			}
			rotate = dataJson.getDouble("rotate");
			diff = dataJson.getDouble("diff");
			inv = dataJson.getBoolean("invert");
			
			if (dataJson.has("radius"))
				radius = dataJson.getDouble("radius");
			if (dataJson.has("scale"))
				scale = dataJson.getDouble("scale");
		}
	}
}
