/*
 * Builds the JSON properties for a freehand drawing clip. makeAppendProperty sends one point with
 * the stroke's color, width and index, and makeExtendProperty sends just a point and the index.
 * makeDeleteProperty sends only the index, and makeProperty serializes every path in the holder at
 * once. Colors are split into red, green, blue and alpha bytes with android.graphics.Color, and
 * numbers are formatted with Locale.US so decimals always use a dot.
 */
package com.lorvinia.pulse.editor.clips;

import android.graphics.Color;
import android.graphics.PointF;

import com.lorvinia.pulse.Property;

import java.util.ArrayList;
import java.util.Locale;

public class GraffitiClip {

  public final static String TYPE_NAME = "v:GRAFFITI";
  public final static String CONFIG_DURATION = "duration";

  public final static String PROP_PARAM = "parameters";

  /**
   * 新建某一条笔迹时 通知底层所需要的参数(底层会创建新的笔迹) 需要初始化一次，使用 @makeExtendProperty进行 之后的笔迹更新
   */
  public final static String PROP_APPEND_PARAM = "append-parameters";

  /**
   * 对当前笔迹update 通知底层所需要的参数 使用@makeAppendProperty 进行初始化
   */
  public final static String PROP_EXTEND_PARAM = "extend-parameters";

  /**
   * 删除笔迹的接口
   */
  public final static String PROP_DELETE_PARAM = "delete-parameters";

  /**
   * One stroke: index identifies it in the JSON, color is a packed ARGB int, width is written as
   * path-width, and paths holds its points in the order they are written.
   */
  public static class GraffitiPath {
    // 编号
    public int index;
    // 笔刷颜色
    public int color;
    // 笔刷大小
    public int width;
    // 点链表
    public ArrayList<PointF> paths = new ArrayList<PointF>();
  }

  public static class PropertyHolder {

    // 笔迹列表
    public ArrayList<GraffitiPath> graffitiPaths = new ArrayList<GraffitiPath>();

    public PropertyHolder() {
    }

    public PropertyHolder(Property property) {
    }
  }

  public static class PropertyBuilder {

    public PropertyHolder holder = new PropertyHolder();

    public PropertyBuilder() {
    }

    public PropertyBuilder(PropertyHolder holder) {
      if (holder != null) {
        this.holder = holder;
      }
    }

    /**
     * 生成追加某个点的属性
     * 
     * @param x 点的x坐标
     * @param y 点的y坐标
     * @param color 笔迹颜色
     * @param lineWidth 笔迹宽度
     * @param pathIndex 笔迹的内部编号
     * @return Property
     */
    public Property makeAppendProperty(float x, float y, int color, int lineWidth, int pathIndex) {

      String json = "";
      // fill-color is written in R, G, B, A order although the int packs alpha first: 0x80FF0000
      // gives [255,0,0,128].
      json = String.format(Locale.US,
          "{"
              + "\"fill-color\" : [%d,%d,%d,%d], \n"
              + "\"path-width\" : %d,\n"
              + "\"path-index\" : %d, \n"
              + "\"pos-x\" : %f, \n"
              + "\"pos-y\" : %f "
              + "\n}",
          Color.red(color),
          Color.green(color),
          Color.blue(color),
          Color.alpha(color),
          lineWidth,
          pathIndex,
          x,
          y);

      return new Property(json, true);

    }

    /**
     * 生成拓展某个点的属性
     * 
     * @param x 点的x坐标
     * @param y 点的y坐标
     * @param pathIndex 笔迹的内部编号
     * @return Property
     */
    public Property makeExtendProperty(float x, float y, int pathIndex) {

      String json = "";
      // Carries only position and path index, omitting color and width.
      json = String.format(Locale.US,
          "{\n"
              + "\"pos-x\" : %f,\n"
              + "\"pos-y\" : %f,\n"
              + "\"path-index\" : %d\n"
              + "}",
          x,
          y,
          pathIndex);

      return new Property(json, true);
    }

    /**
     * 删除某条笔迹的属性
     *
     * @param pathIndex 笔迹的内部编号
     * @return Property
     */
    public Property makeDeleteProperty(int pathIndex) {

      String json = "";
      json = String.format(Locale.US,
          "{\n"
              + "\"path-index\" : %d" + "\n}",
          pathIndex);

      return new Property(json, true);
    }

    /**
     * 生成属性
     * 
     * @return Property
     */
    public Property makeProperty() {

      // An empty holder still yields valid JSON whose paths value is an empty array.
      String json = "";
      // 开始有属性数组
      json = "[";

      boolean isPathFirst = true;
      for (GraffitiPath path : holder.graffitiPaths) {
        if (!isPathFirst) {
          json = json + ",\n";
        }
        isPathFirst = false;

        // The pos array stays open here so the points can be appended; the two lines after the
        // loop close it and then the path object.
        json = json + String.format(Locale.US,
            "{\n"
                + "\"index\" : %d ,\n"
                + "\"fill-color\" : [%d,%d,%d,%d], \n"
                + "\"path-width\" : %d ,\n"
                + "\"pos\" : [ \n",
            path.index,
            Color.red(path.color),
            Color.green(path.color),
            Color.blue(path.color),
            Color.alpha(path.color),
            path.width);

        // Separators go only between points, and a path with no points writes an empty pos array.
        boolean isFirst = true;
        for (PointF p : path.paths) {
          if (!isFirst) {
            json = json + ",\n";
          }
          isFirst = false;
          json = json + String.format(Locale.US, "{ \n"
              + " \"x\" : %f ,\n"
              + " \"y\" : %f \n"
              + " }",
              p.x,
              p.y);
        }

        json = json + "] ";
        json = json + "}\n";
      }

      // 结束数组
      json = json + "] \n";

      // Wraps the finished array as the paths member; this format has no locale but substitutes
      // only the already built string, so no number is reformatted.
      json = String.format("\n"
          + "{ \n"
          + "\"paths\" : %s \n"
          + "}", json);

      return new Property(json, true);
    }
  }
}
