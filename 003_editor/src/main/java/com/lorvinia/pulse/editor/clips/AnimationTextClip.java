/*
 * Describes the animated text clip type with string keys, enums and plain data classes, and
 * converts its properties between JSON and Java objects. PropertyHolder(Property) and
 * InteractionInfo(Property) parse the Property's string form and read values from the object under
 * "v", throwing when a required key is missing. PropertyBuilder goes the other way: it formats a
 * holder's fields into a flat JSON object, written at top level rather than under "v", and wraps
 * it in a new Property. Background, UnderLine, Stroke and Shadow are optional parts of a holder,
 * written or read only when present.
 */
package com.lorvinia.pulse.editor.clips;

import com.lorvinia.pulse.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lasque.tusdkpulse.core.utils.TLog;

public class AnimationTextClip {

  public final static String TYPE_NAME = "v:TEXT-ANIM";

  public final static String CONFIG_DURATION = "duration";

  /**
   * 属性配置
   */
  public final static String PROP_PARAM = "parameters";

  /**
   * 只读属性，代表交互控制的信息
   */
  public final static String PROP_INTERACTION_INFO = "interaction-info";

  /**
   * In both enums here each Value equals the constant's ordinal, which is what lets parsing use
   * values()[n] while makeProperty writes getValue().
   */
  public enum Alignment {
    LEFT(0), CENTER(1), RIGHT(2);

    private final int Value;

    Alignment(int v) {
      Value = v;
    }

    public int getValue() {
      return Value;
    }
  }

  public enum Order {
    LEFT2RIGHT(0), RIGHT2LEFT(1);

    private final int Value;

    Order(int v) {
      Value = v;
    }

    public int getValue() {
      return Value;
    }
  }

  public static class Style {
    // 标准文字
    public static final int NORMAL = 0;
    // 下划线
    public static final int UNDERLINE = 1;
  }

  /**
   * One timed effect; makeProperty sorts a holder's animators by start and writes path, start and
   * end for each.
   */
  public static class Animator {
    public String path;
    public double start;
    public double end;
  }

  /**
   * Its only constructor sets all five fields or throws, so the zero defaults never survive
   * construction.
   */
  public static class InteractionInfo {
    public double rotation = 0.0;

    public double posX = 0.0;

    public double posY = 0.0;

    public int width = 0;

    public int height = 0;

    /**
     * siz gives width and height as ints and pos the position as doubles; a missing key or a short
     * array throws.
     */
    public InteractionInfo(Property property) {
      String propStr = property.toString();
      JSONObject json = new JSONObject(propStr);

      JSONObject parameters = json.getJSONObject("v");

      width = parameters.getJSONArray("siz").getInt(0);
      height = parameters.getJSONArray("siz").getInt(1);
      posX = parameters.getJSONArray("pos").getDouble(0);
      posY = parameters.getJSONArray("pos").getDouble(1);
      rotation = parameters.getDouble("rot");
    }
  }

  /**
   * These defaults are what makeProperty writes for unset fields, but text and alignment have
   * none: makeProperty calls replace on text and getValue on alignment, so both must be set first.
   */
  public static class PropertyHolder {
    // 坐标x 默认0.5
    public double posX = 0.5;
    // 坐标y 默认0.5
    public double posY = 0.5;
    // 文本框旋转角度（单位角度）默认为0
    public int rotate = 0;
    // 文字缩放比例 默认为1
    public double fontScale = 1.0;
    // 文本内容
    public String text;
    // 字体填充色
    public int fillColor;
    // opacity 字体透明度[0.0 , 1.0]
    public double opacity;
    // 对齐方式
    public Alignment alignment;
    // 字体绘制顺序 默认顺序
    public Order order = Order.LEFT2RIGHT;

    // 文本框伸缩比例
    public double textScaleX = 1.0;
    /**
     * Paired with textScaleX as the two-element txt-scale array both when parsing and when
     * building; 1.0 on both axes is the default.
     */
    public double textScaleY = 1.0;

    // 字体库文件名列表
    public List<String> fonts = new ArrayList<String>();

    // *****************下列参数视Clip情况(样式)而定,非必须**************
    // 背景色
    public Background background;
    // 下划线
    public UnderLine underline;
    // 下划线
    public int underline2 = 0;
    // 描边
    public Stroke stroke;
    // 阴影
    public Shadow shadow;
    // 字体配置路径文件
    public String stylePath;

    // 气泡资源路径
    public String bubblePath;

    // 动画列表
    public List<Animator> animators = new ArrayList<AnimationTextClip.Animator>(2);;

    /**
     * Leaves every field at its default; PropertyBuilder uses this when no holder is given.
     */
    public PropertyHolder() {

    }

    /**
     * Keys read with get... are required and throw when missing, and "ul" is one of them. Only
     * fonts, bound, underline, stroke, shadow, style, bubble and animators may be missing.
     */
    public PropertyHolder(Property property) {
      String propStr = property.toString();
      JSONObject json = new JSONObject(propStr);

      JSONObject parameters = json.getJSONObject("v");

      // txt-pos supplies posX and posY as its first two elements, mirroring the array makeProperty
      // writes.
      posX = parameters.getJSONArray("txt-pos").getDouble(0);
      posY = parameters.getJSONArray("txt-pos").getDouble(1);
      rotate = parameters.getInt("txt-rotate");
      fontScale = parameters.getDouble("ft-scale");
      text = parameters.getString("text");
      fillColor = parameters.getInt("fill-color");
      opacity = parameters.getDouble("opacity");
      // Values are looked up by position in values(), so alignH 1 gives CENTER while 3 or a
      // negative number throws ArrayIndexOutOfBoundsException; order works the same way.
      alignment = Alignment.values()[parameters.getInt("alignH")];
      order = Order.values()[parameters.getInt("order")];

      textScaleX = parameters.getJSONArray("txt-scale").getDouble(0);
      textScaleY = parameters.getJSONArray("txt-scale").getDouble(1);

      // 字体列表
      JSONArray fontsJson = parameters.optJSONArray("fonts");
      // The null check lets a missing fonts key leave the list empty; entries are appended in
      // stored order.
      for (int i = 0; fontsJson != null && i < fontsJson.length(); i++) {
        fonts.add(fontsJson.getString(i));
      }

      // 背景色
      if (parameters.has("bound")) {
        JSONObject backgroundJson = parameters.getJSONObject("bound");

        if (backgroundJson != null) {
          background = new Background();
          background.color = backgroundJson.getInt("color");
          background.opacity = backgroundJson.getDouble("opacity");

          // Any type code other than 0, 1 or 2 leaves the default All, so a stored 5 comes back as
          // All; the codes match BoundType ordinals, which makeProperty writes.
          switch (backgroundJson.getInt("type")) {
            case 0:
              background.type = BoundType.All;
              break;
            case 1:
              background.type = BoundType.TextAll;
              break;
            case 2:
              background.type = BoundType.TextLine;
              break;
            default:
              break;
          }
        }
      }

      if (parameters.has("underline")) {
        JSONObject underlineJson = parameters.getJSONObject("underline");

        if (underlineJson != null) {
          underline = new UnderLine();
          underline.color = underlineJson.getInt("color");
          underline.size = underlineJson.getInt("size");
        }
      }
      // underline2 comes from ul alone and is independent of the underline object parsed above;
      // makeProperty writes it back as ul.
      underline2 = parameters.getInt("ul");

      if (parameters.has("stroke")) {
        JSONObject strokeJson = parameters.getJSONObject("stroke");

        if (strokeJson != null) {
          stroke = new Stroke();
          stroke.color = strokeJson.getInt("color");
          stroke.size = strokeJson.getInt("size");
        }
      }

      if (parameters.has("shadow")) {
        JSONObject shadowJson = parameters.getJSONObject("shadow");

        if (shadowJson != null) {
          shadow = new Shadow();
          shadow.color = shadowJson.getInt("color");
          shadow.opacity = shadowJson.getDouble("opacity");
          shadow.blur = shadowJson.getDouble("blur");
          shadow.distance = shadowJson.getInt("distance");
          shadow.degree = shadowJson.getInt("degree");
        }
      }

      if (parameters.has("style")) {
        stylePath = parameters.getJSONObject("style").getString("path");
      }

      if (parameters.has("bubble")) {
        bubblePath = parameters.getJSONObject("bubble").getString("path");
      }

      // Animators are appended in stored order; makeProperty later sorts them by start.
      if (parameters.has("animators")) {
        JSONArray animatorsJson = parameters.getJSONArray("animators");

        for (int i = 0; i < animatorsJson.length(); i++) {
          Animator animator = new Animator();
          JSONObject animatorObj = animatorsJson.getJSONObject(i);

          animator.path = animatorObj.getString("path");
          animator.start = animatorObj.getDouble("start");
          animator.end = animatorObj.getDouble("end");

          animators.add(animator);
        }
      }
    }
  }

  public static class PropertyBuilder {
    /**
     * Public, so callers can fill the holder's fields directly before calling makeProperty.
     */
    public PropertyHolder holder = new PropertyHolder();

    public PropertyBuilder() {
    }

    public PropertyBuilder(PropertyHolder h) {
      // A null argument keeps the fresh default holder rather than storing null.
      if (h != null) {
        holder = h;
      }
    }

    public Property makeProperty() {
      // The text is escaped as a JSON string, without its quotes. CRLF becomes one \n, so a line
      // break followed by "x" is written as \n\"x\".
      String text = holder.text;

      // 处理换行符
      String tmp = JSONObject.quote(text.replace("\r\n", "\n"));
      tmp = tmp.substring(1, tmp.length() - 1);

      String json = "";

      // Locale.US keeps the decimal separator a dot whatever the device locale, and each %f prints
      // six decimals, so posX 0.5 becomes 0.500000. init-fontsize is always 100.000000 and alignV
      // always 0. The object is left open with no trailing comma, so each optional part below can
      // start with its own comma.
      json = String.format(Locale.US, "{\n" + "    \"txt-pos\" : [%f, %f],\n"
          + "    \"txt-rotate\" : %d,\n" + "    \"ft-scale\" : %f,\n" + "    \"text\" : \"%s\",\n"
          + "    \"fill-color\" : %d,\n" + "    \"opacity\" : %f,\n"
          + "    \"init-fontsize\" : %f,\n" + "    \"alignH\" : %d,\n" + "    \"alignV\" : %d,\n"
          + "    \"order\" : %d,\n" + "    \"ul\" : %d,\n" + "    \"txt-scale\" : [%f, %f]\n",
          holder.posX, holder.posY, holder.rotate, holder.fontScale, tmp, holder.fillColor,
          holder.opacity, 100.0f, holder.alignment.getValue(), 0, holder.order.getValue(),
          holder.underline2, holder.textScaleX, holder.textScaleY);

      // 字体列表
      final int len = holder.fonts.size();
      // Font names, like stylePath, bubblePath and animator paths below, go in as-is with no
      // escaping, so they must not contain quotes or backslashes; commas go only between names.
      if (len > 0) {
        json = json + String.format(",\n   \"fonts\" :[\n");

        for (int i = 0; i < len; i++) {
          String font = holder.fonts.get(i);
          if (i != len - 1) {
            json = json + String.format("\"%s\",\n", font);
          } else {
            json = json + String.format("\"%s\"", font);
          }
        }
        json = json + String.format("\n]");
      }

      if (holder.background != null) {
        // Writes the type as its ordinal, 0 to 2, which is exactly what the parser's switch maps
        // back.
        json = json + String.format(Locale.US,
            ",\n   \"bound\" :{\n       \"color\" : %d,\n       \"opacity\" : %f,\n       \"type\" : %d\n   }",
            holder.background.color, holder.background.opacity, holder.background.type.ordinal());
      }

      if (holder.underline != null) {
        json = json + String.format(Locale.US,
            ",\n   \"underline\" :{\n       \"color\" : %d,\n       \"size\" : %d\n   }",
            holder.underline.color, holder.underline.size);
      }

      if (holder.stroke != null) {
        json = json + String.format(Locale.US,
            ",\n   \"stroke\" :{\n       \"color\" : %d,\n       \"size\" : %d\n   }",
            holder.stroke.color, holder.stroke.size);
      }

      if (holder.shadow != null) {
        json = json + String.format(Locale.US,
            ",\n   \"shadow\" :{\n       \"color\" : %d,\n       \"opacity\" : %f,\n       \"blur\" : %f,\n       \"distance\" : %d,\n       \"degree\" : %d\n   }",
            holder.shadow.color, holder.shadow.opacity, holder.shadow.blur, holder.shadow.distance,
            holder.shadow.degree);
      }

      if (holder.stylePath != null) {
        json = json + String.format(",\n   \"style\" :{\n       \"path\" : \"%s\"\n   }",
            holder.stylePath);
      }

      if (holder.bubblePath != null) {
        json = json + String.format(",\n   \"bubble\" :{\n       \"path\" : \"%s\"\n   }",
            holder.bubblePath);
      }

      // 动画部分
      final int animatorsCount = holder.animators.size();
      if (animatorsCount > 0) {
        // Sorts holder.animators in place by ascending start, so the caller's holder keeps the new
        // order after building.
        Collections.sort(holder.animators, new Comparator<Animator>() {
          @Override
          public int compare(Animator lhs, Animator rhs) {
            return (lhs.start > rhs.start) ? 1 : -1;
          }
        });

        // 检查交叉的时间段
        for (int i = 0; i < animatorsCount - 2; i++) {
          for (int j = 0; j < animatorsCount - 1; j++) {
            Animator animator1 = holder.animators.get(i);
            Animator animator2 = holder.animators.get(j);
            if (animator1.start <= animator2.start && animator1.end > animator2.start) {
              TLog.e("animators time section has cross between %d and %d.", i, j);
            }
          }
        }
      }

      // Commas go only between entries, so the array stays valid JSON for any count from one up.
      if (animatorsCount > 0) {
        json = json + String.format(",\n   \"animators\" :[\n");
        for (int i = 0; i < animatorsCount; i++) {
          Animator animator = holder.animators.get(i);
          String animatorJson = String.format(Locale.US,
              "   {\n       \"path\" : \"%s\",\n       \"start\" : %f,\n       \"end\" : %f\n   }",
              animator.path, animator.start, animator.end);
          if (i != animatorsCount - 1) {
            json = json + animatorJson + ",\n";
          } else {
            json = json + animatorJson;
          }
        }

        json = json + String.format("\n]");
      }

      // Closes the object opened by the first format call; the finished string is logged and then
      // wrapped in a new Property.
      json = json + String.format("\n}");

      TLog.e("current json %s", json);

      return new Property(json, true);
    }

  }

  /**
   * 背景框类型
   * 
   */
  public enum BoundType {
    /** 全文本框 */
    All,
    /** 仅文字整体 */
    TextAll,
    /** 仅文字单行 */
    TextLine,
  }

  /**
   * 背景色信息
   * 
   */
  public static class Background {
    public int color;
    public double opacity;
    public BoundType type = BoundType.All; // 边框类型，0-全面框 1-文字全面包 2-文字单行包
  }

  public static class UnderLine {
    // 颜色和alpha ．
    public int color;
    // 下划线线宽
    public int size;
  }

  public static class Stroke {
    // 颜色和alpha ．
    public int color;
    // 描边线宽
    public int size;
  }

  public static class Shadow {
    // 颜色和alpha ．
    public int color;
    // 阴影透明度
    public double opacity;
    // 阴影模糊程度
    public double blur;
    // 阴影偏移距离
    public int distance;
    // 阴影偏移角度
    public int degree;
  }

}
