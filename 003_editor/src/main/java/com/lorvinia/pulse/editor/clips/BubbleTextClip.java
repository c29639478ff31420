/*
 * Defines the bubble text clip's type name and config keys, plus classes that move its properties
 * between JSON and Java. PropertyHolder(Property) reads scale, rotation, position and the list of
 * text lines from the object under "v". PropertyBuilder writes the same fields back as a flat JSON
 * object inside a new Property. InteractionInfo parses the read-only box geometry and turns each
 * item's rect into an android RectF.
 */
package com.lorvinia.pulse.editor.clips;

import android.graphics.RectF;
import android.util.Log;

import com.lorvinia.pulse.Property;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BubbleTextClip {

  public final static String TYPE_NAME = "v:TEXT_BUBBLE";

  public final static String CONFIG_DURATION = "duration";

  /**
   * 效果指定 资源路径配置
   */
  public final static String CONFIG_MODEL = "model";

  /**
   * 字体资源目录
   */
  public final static String CONFIG_FONT_DIR = "font-dir";

  /**
   * 属性配置
   */
  public final static String PROP_PARAM = "parameters";

  /**
   * 只读属性，代表交互控制的信息
   */
  public final static String PROP_INTERACTION_INFO = "interaction-info";

  /**
   * Unlike the animated text holder, txt-scale here is a single number rather than an [x, y] pair;
   * the defaults place the bubble at 0.5, 0.5.
   */
  public static class PropertyHolder {

    // 缩放比例 默认为1.0
    public double scale = 1.0;

    // 旋转度数
    public double rotate = 0.0;

    // 中心点x坐标
    public double posX = 0.5;

    // 中心点y坐标
    public double posY = 0.5;

    // 上下行文字列表
    public ArrayList<String> texts = new ArrayList<String>();

    public PropertyHolder() {
    }

    public PropertyHolder(Property property) {
      String propStr = property.toString();
      JSONObject json = new JSONObject(propStr);

      JSONObject parameters = json.getJSONObject("v");

      // Every key read here is required and throws when missing; texts is cleared first so the
      // list holds exactly the stored entries in order.
      scale = parameters.getDouble("txt-scale");
      rotate = parameters.getDouble("txt-rotate");
      JSONArray pos = parameters.getJSONArray("txt-pos");
      posX = pos.getDouble(0);
      posY = pos.getDouble(1);

      // 上下行文字列表
      JSONArray textsItems = parameters.getJSONArray("texts");
      texts.clear();
      for (int i = 0; i < textsItems.length(); ++i) {
        texts.add(textsItems.getString(i));
      }
    }
  }

  public static class PropertyBuilder {
    public PropertyHolder holder = new PropertyHolder();

    public PropertyBuilder() {
    }

    /**
     * A null argument keeps the fresh empty holder.
     */
    public PropertyBuilder(PropertyHolder holder) {
      if (holder != null) {
        this.holder = holder;
      }
    }

    /**
     * Every entry in texts must be non-null, and an empty list writes "texts" : []. Each entry is
     * escaped as in AnimationTextClip: as a JSON string, with CRLF as one \n.
     */
    public Property makeProperty() {

      // Locale.US keeps decimals as dots; the format leaves the texts value open so the array can
      // be appended piece by piece below.
      String json = String.format(Locale.US,
          "{\n" + "\"txt-scale\" : %f,\n" + "\"txt-rotate\" : %f,\n" + "\"txt-pos\" : [%f, %f],\n"
              + "\n" + "\"texts\" :",
          holder.scale, holder.rotate, holder.posX, holder.posY);

      json = json + "[";
      // isFirst puts a comma and newline only between entries, so lines a and b give ["a", then
      // "b"] on the next line.
      boolean isFirst = true;
      for (String text : holder.texts) {
        if (!isFirst) {
          json = json + ",\n";
        }
        isFirst = false;
        // 处理换行符
        String tmp = JSONObject.quote(text.replace("\r\n", "\n"));
        tmp = tmp.substring(1, tmp.length() - 1);
        json = json + String.format("\"%s\"", tmp);
      }

      json = json + "]}";

      // The full JSON is logged at error level under the tag Bubble before the Property is built.
      Log.e("Bubble", json);

      return new Property(json, true);
    }

  }

  /**
   * 气泡文字的交互信息
   *
   */
  public static class InteractionInfo {
    /**
     * InteractionInfo 中的item信息
     */
    public static class BubbleTextItem {
      // 交互矩形框 随旋转角度变化，需要结合InteractionInfo的旋转角度计算出对应的文本框
      public RectF rect;
      // 当前Item的Text
      public String text;

      public BubbleTextItem(RectF rect, String text) {
        this.rect = rect;
        this.text = text;
      }
    }

    // 旋转角度
    public double rotation = 0.0;

    // 交互矩形框中点x坐标
    public double posX = 0.0;

    // 交互矩形框中点y坐标
    public double posY = 0.0;

    // 交互矩形框宽度
    public int width = 0;

    // 交互矩形框高度
    public int height = 0;

    // 缩放 默认为1.0
    public double scale = 1.0;

    // bubble 多段文字信息
    public ArrayList<BubbleTextItem> items = new ArrayList<BubbleTextItem>();

    public InteractionInfo(Property property) {
      String propStr = property.toString();
      JSONObject json = new JSONObject(propStr);

      JSONObject parameters = json.getJSONObject("v");

      // siz and pos are read as [width, height] and [x, y]; rot and scale are plain numbers, and
      // all five are required.
      width = parameters.getJSONArray("siz").getInt(0);
      height = parameters.getJSONArray("siz").getInt(1);
      posX = parameters.getJSONArray("pos").getDouble(0);
      posY = parameters.getJSONArray("pos").getDouble(1);
      rotation = parameters.getDouble("rot");

      scale = parameters.getDouble("scale");

      JSONArray itemsArray = parameters.getJSONArray("items");
      items.clear();
      for (int i = 0; i < itemsArray.length(); ++i) {
        JSONObject itemObj = itemsArray.getJSONObject(i);
        JSONArray areaArray = itemObj.getJSONArray("rect");
        // Each stored rect is [left, top, width, height], so left and top are added to the last
        // two values: [10, 20, 30, 40] becomes RectF(10, 20, 40, 60).
        float left = (float) areaArray.getDouble(0);
        float top = (float) areaArray.getDouble(1);
        float right = (float) areaArray.getDouble(2) + left;
        float bottom = (float) areaArray.getDouble(3) + top;
        String text = itemObj.getString("text");
        items.add(new BubbleTextItem(new RectF(left, top, right, bottom), text));
      }
    }
  }
}
