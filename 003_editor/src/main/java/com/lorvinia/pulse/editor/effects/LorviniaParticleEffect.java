/*
 * Serializes particle effect settings to JSON Properties and parses them back.
 * ParticlePosPropertyBuilder formats a single position with scale and tint. PropertyBuilder
 * formats a holder's time range, scale, tint and trajectory of timed points.
 * PropertyHolder(Property) rebuilds a holder from JSON whose values sit under "v". Tint is kept as
 * a packed ARGB int but written as four 0..1 components in red, green, blue, alpha order.
 */
package com.lorvinia.pulse.editor.effects;

import android.graphics.Color;

import com.lorvinia.pulse.Property;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 粒子效果数据定义
 * 
 */
public class LorviniaParticleEffect
{
	/** 效果类型名称 */
	public static final String TYPE_NAME = "v:LORVINIA-PARTICLE";
	/** 效果参数名称 */
	public static final String PROP_PARAM = "parameters";

	/** 配置项目 (粒子名称) */
	public static final String CONFIG_NAME = "name";

	/** 粒子位置 */
	public static final String PROP_PARTICLE_POS = "particle-pos";

	/**
	 * 粒子位置属性构建器
	 * 
	 */
	public static class ParticlePosPropertyBuilder
	{
		/**
		 * 水平位置
		 */
		public double posX = 0;
		/**
		 * 垂直位置
		 */
		public double posY = 0;
		/**
		 * 缩放级别
		 */
		public double scale = 0.5;
		/**
		 * 粒子着色 (ARGB)
		 */
		public int tint = 0;

		public Property makeProperty()
		{
			// Each channel is divided by 255.0, so tint 0x80FF0000 becomes [1.000000, 0.000000,
			// 0.000000, 0.501961]. The default tint 0 gives all zeros.
			double red = Color.red(tint) / 255.0;
			double green = Color.green(tint) / 255.0;
			double blue = Color.blue(tint) / 255.0;
			double alpha = Color.alpha(tint) / 255.0;
			// This output has only a scale, a tint and one position pair; it carries no begin, end
			// or trajectory.
			String json = String
					.format(Locale.US, "{\n    \"scale\" : %f, \n    \"tint\" : [%f, %f, %f, %f],\n    \"pos\" : [%f, %f]\n}", scale, red, green, blue, alpha, posX, posY);
			return new Property(json, true);
		}
	}
	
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
			if (propertyHolder != null)
				this.holder = propertyHolder;
		}

		public Property makeProperty()
		{
			// A comma goes before every point except the first. An empty trajectory yields [] and
			// the JSON stays valid.
			String trajectoryJson = "[";
			boolean isFirst = true;

			for (PropertyHolder.PosInfo posInfo : this.holder.trajectory)
			{
				if (isFirst == false)
					trajectoryJson += ",\n";
				isFirst = false;

				// The long timestamp fills %d and the double coordinates fill %f. Locale.US keeps
				// '.' as the decimal mark.
				trajectoryJson += String.format(Locale.US, "{\n    \"t\" : %d,\n    \"pos\" : [%f, %f]\n}", posInfo.timestamp, posInfo.x, posInfo.y);

			}

			trajectoryJson = trajectoryJson + "]";

			double red = Color.red(holder.tint) / 255.0;
			double green = Color.green(holder.tint) / 255.0;
			double blue = Color.blue(holder.tint) / 255.0;
			double alpha = Color.alpha(holder.tint) / 255.0;

			// The trajectory text is inserted through %s without quotes, so it lands in the JSON
			// as an array.
			String json = String
					.format(Locale.US, "\n{\n\"begin\" : %d,\n\"end\"   : %d, \n\"scale\"   : %f, \n\"tint\"   : [%f, %f, %f, %f], \n\"trajectory\" : %s\n}", holder.begin, holder.end, holder.scale, red, green, blue, alpha, trajectoryJson);
			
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
		 * 时间戳开始
		 */
		public long begin;
		/**
		 * 时间戳结束
		 */
		public long end;
		/**
		 * 缩放级别
		 */
		public double scale;
		/**
		 * 粒子着色 (ARGB)
		 */
		public int tint;
		/**
		 * An ordered list of timed points; makeProperty writes them in list order.
		 */
		public ArrayList<PosInfo> trajectory;
		/**
		 * 坐标位置信息
		 * 
		 */
		public static class PosInfo
		{
			public long timestamp;
			public double x;
			public double y;

			public PosInfo(long timestamp, double x, double y)
			{
				this.timestamp = timestamp;
				this.x = x;
				this.y = y;
			}
		}
		
		public PropertyHolder()
		{
			this.begin = 0;
			this.end = 0;
			this.scale = 0.5;
			this.tint = 0;
			this.trajectory = new ArrayList<PosInfo>();
		}

		/**
		 * 依据 json 获取属性配置
		 * 
		 * @param property
		 *            效果属性
		 */
		public PropertyHolder(Property property)
		{
			// this() sets the defaults and creates the trajectory list that the loop below adds
			// to.
			this();

			String json = property.toString();
			JSONObject mainJson = new JSONObject(json);
			JSONObject dataJson = mainJson.getJSONObject("v");

			// begin, end, scale and a four-element tint are required. getLong, getDouble and
			// getJSONArray throw JSONException if any is absent.
			this.begin = dataJson.getLong("begin");
			this.end = dataJson.getLong("end");
			this.scale = dataJson.getDouble("scale");

			JSONArray tintArray = dataJson.getJSONArray("tint");

			double r = tintArray.getDouble(0);
			double g = tintArray.getDouble(1);
			double b = tintArray.getDouble(2);
			double a = tintArray.getDouble(3);

			// Components are scaled by 255 and rounded, so 0.996078 becomes 254 again.
			// Color.argb takes alpha first.
			this.tint = Color.argb((int) Math.round(a * 255.0), (int) Math.round(r * 255.0), (int) Math.round(g * 255.0), (int) Math.round(b * 255.0));

			// "trajectory" is optional; its points are read back in the order written.
			JSONArray trajectoryArray = dataJson.optJSONArray("trajectory");
			for (int i = 0; trajectoryArray != null && i < trajectoryArray.length(); i++)
			{
				// Each point needs "t" and a two-element "pos". They map to PosInfo's timestamp, x
				// and y in that order.
				JSONObject posJson = trajectoryArray.getJSONObject(i);
				JSONArray pos = posJson.getJSONArray("pos");
				this.trajectory.add(new PosInfo(posJson.getLong("t"), pos.getDouble(0), pos.getDouble(1)));
			}
		}
	}
}
