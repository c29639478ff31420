/*
 * Holds mosaic smear data as freehand paths and rotated rectangles, and converts it to and from
 * JSON Properties. MosaicPath and MosaicRect each write themselves as a JSON object through
 * toString. PropertyBuilder joins a holder's paths into a "paths" array with makePathProperty and
 * its rects into a "rects" array with makeRectProperty, producing two separate Properties.
 * PropertyHolder(Property) reads one of these back from a top-level "v" object and fills either
 * the rect list or the path list.
 */
package com.lorvinia.pulse.editor.effects;

import android.graphics.PointF;
import android.graphics.RectF;

import com.lorvinia.pulse.Property;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 马赛克 (涂抹) 效果数据定义
 * 
 */
public class MosaicEffect
{
	/** 效果类型名称 */
	public static final String TYPE_NAME = "v:MOSAIC";
	/** 效果参数名称 */
	public static final String PROP_PARAM = "parameters";
	/** 路径集合参数名称 */
	public static final String PATH_PROP_PARAM = "path_parameters";
	/** 矩形集合参数名称 */
	public static final String RECT_PROP_PARAM = "rect_parameters";

	/** 填充代码 */
	public static final String CODE_FILL = "fill";
	/** 橡皮擦代码 */
	public static final String CODE_ERASER = "erase";

	/** 配置项目 (开始位置) */
	public static final String CONFIG_START_POS = "start-pos";
	/** 配置项目 (结束位置) */
	public static final String CONFIG_END_POS = "end-pos";

	/**
	 * 路径数据
	 * 
	 */
	public static class MosaicPath
	{
		/** 路径列表 */
		public ArrayList<PointF> points;
		/** 路径代码 (MosaicEffect.CODE_FILL, MosaicEffect.CODE_ERASER) */
		public String code;
		/** 笔触大小 */
		public double thickness;

		public MosaicPath()
		{
			// Only points is created here; code stays null and thickness 0 until the caller sets
			// them.
			this.points = new ArrayList<PointF>();
		}

		@Override
		public String toString()
		{
			// A comma follows each point except the last, so the list inside "pos" stays well
			// formed, including when it is empty.
			String pointsString = "";
			for (int i = 0; i < this.points.size(); i++)
			{
				PointF pointf = this.points.get(i);
				String pointJson = String.format(Locale.US, "{ \"x\" : %f, \n \"y\" : %f \n}", pointf.x, pointf.y);

				if (i != this.points.size() - 1)
					pointJson += ",";

				pointsString += pointJson;
			}

			// code is placed inside quotes as given. With code "fill", thickness 20 and one point
			// (1, 2), this gives "code" : "fill", "thickness" : 20.000000 and "pos" : [ { "x" :
			// 1.000000, "y" : 2.000000 } ].
			return String
					.format(Locale.US, "{ \n\"code\" : \"%s\", \n\"thickness\" : %f, \n\"pos\" : [ %s ]}", code, thickness, pointsString);
		}
	}

	/**
	 * 矩形数据
	 * 
	 */
	public static class MosaicRect
	{
		/** 矩形 */
		public RectF rectF;
		/** 旋转 */
		public float degree;
		/** 缩放 */
		public float scale;

		public MosaicRect()
		{
			this.rectF = new RectF();
			// scale starts at 1 and degree at 0, meaning no scaling and no rotation.
			this.scale = 1;
		}

		@Override
		public String toString()
		{
			// The rect is written by its center rather than its corner. For example, RectF(10, 20,
			// 110, 70) becomes x 60, y 45, w 100, h 50.
			return String
					.format(Locale.US, "{ \n \"x\" : %f ,\n\"y\" : %f ,\n\"w\" : %f ,\n\"h\" : %f ,\n\"degree\" : %f ,\n\"scale\" : %f \n}",
							rectF.centerX(), rectF.centerY(), rectF.width(), rectF.height(), degree, scale);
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

		public Property makePathProperty()
		{
			String pathJson = "";
			for (int i = 0; i < this.holder.mosaicPaths.size(); i++)
			{
				MosaicPath path = this.holder.mosaicPaths.get(i);

				pathJson += path.toString();
				if (i != this.holder.mosaicPaths.size() - 1)
					pathJson += ",";
			}

			// Each element is already a JSON object from MosaicPath.toString, so the elements are
			// only joined with commas and wrapped in the "paths" array.
			String json = String.format("{ \n \"paths\" : [%s] \n}", pathJson);
			return new Property(json, true);
		}

		public Property makeRectProperty()
		{
			String rectJson = "";
			for (int i = 0; i < this.holder.mosaicRects.size(); i++)
			{
				MosaicRect rect = this.holder.mosaicRects.get(i);

				rectJson += rect.toString();
				if (i != this.holder.mosaicRects.size() - 1)
					rectJson += ",";
			}
			// This works like makePathProperty, using the centered objects from
			// MosaicRect.toString; no rects gives "rects" : [].
			String json = String.format("{\n\"rects\" : [%s] \n}", rectJson);
			return new Property(json, true);
		}
	}

	/**
	 * 属性持有者, 用于获取参数数据
	 * 
	 */
	public static class PropertyHolder
	{
		/** 路径集合 */
		public ArrayList<MosaicPath> mosaicPaths;
		/** 矩形集合 */
		public ArrayList<MosaicRect> mosaicRects;

		public PropertyHolder()
		{
			this.mosaicPaths = new ArrayList<MosaicPath>();
			this.mosaicRects = new ArrayList<MosaicEffect.MosaicRect>();
		}

		/**
		 * 依据 json 获取属性配置
		 * 
		 * @param property
		 *            效果属性
		 */
		public PropertyHolder(Property property)
		{
			this();

			String json = property.toString();
			JSONObject mainJson = new JSONObject(json);
			JSONObject dataJson = mainJson.getJSONObject("v");

			// "rects" is checked before "paths". When both keys are present, only the rects are
			// loaded and the paths are skipped.
			if (dataJson.has("rects"))
			{
				JSONArray array = dataJson.getJSONArray("rects");
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject rectJson = array.getJSONObject(i);
					MosaicRect rect = new MosaicEffect.MosaicRect();
					double x = rectJson.getDouble("x");
					double y = rectJson.getDouble("y");
					double w = rectJson.getDouble("w");
					double h = rectJson.getDouble("h");
					double degree = rectJson.getDouble("degree");
					double scale = rectJson.getDouble("scale");

					// x/y 为中心点, 转换为左上角坐标
					float left = (float) (x-w/2);
					float top = (float) (y-h/2);
					// For example, x 60, y 45, w 100, h 50 give left 10, top 20, right 110 and
					// bottom 70, which restores the RectF that toString wrote.
					rect.rectF.set(left, top, (float) (left + w), (float) (top + h));
					rect.degree = (float) degree;
					rect.scale = (float) scale;

					this.mosaicRects.add(rect);
				}
			} else if (dataJson.has("paths"))
			{
				JSONArray array = dataJson.getJSONArray("paths");

				for (int i = 0; i < array.length(); i++)
				{
					JSONObject pathJson = array.getJSONObject(i);
					MosaicPath path = new MosaicEffect.MosaicPath();

					String code = pathJson.getString("code");
					// thickness passes through float before it is stored in the double field.
					float thickness = (float) pathJson.getDouble("thickness");
					JSONArray posArray = pathJson.getJSONArray("pos");

					for (int j = 0; j < posArray.length(); j++)
					{
						JSONObject posJson = posArray.getJSONObject(j);

						float x = (float) posJson.getDouble("x");
						float y = (float) posJson.getDouble("y");

						PointF pointF = new PointF(x, y);

						path.points.add(pointF);
					}

					// code is stored as read and is not compared with CODE_FILL or CODE_ERASER.
					path.code = code;
					path.thickness = thickness;

					this.mosaicPaths.add(path);
				}
			}
		}
	}
}
