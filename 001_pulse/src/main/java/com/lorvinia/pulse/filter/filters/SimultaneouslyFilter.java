/*
 * Names the config keys and property keys of the dual-layer camera and video filter, and
 * serializes one shared PropertyHolder into three separate JSON Properties. makeProperty writes
 * only the play flag, and makeSeekProperty writes only the current position. makeRectProperty
 * writes the source and destination rectangles, the top layer and the border settings of both
 * layers. The caller changes holder fields and then calls whichever method covers them; no method
 * resets the holder.
 */
package com.lorvinia.pulse.filter.filters;

import android.graphics.Color;
import android.graphics.RectF;

import com.lorvinia.pulse.Property;

import java.util.Locale;

import org.lasque.tusdkpulse.core.utils.TLog;

/**
 * 归纳属性
 */
public class SimultaneouslyFilter {
    public static final String TYPE_NAME = "Simultaneously";

    // config
    public final static String CONFIG_PATH = "path";                      /* <str> 视频地址 */
    public final static String CONFIG_WIDTH = "view-width";                 /* <int> 配置视图的宽度 */
    public final static String CONFIG_HEIGHT = "view-height";                /* <int> 配置视图的高度 */
    public final static String CONFIG_STRETCH = "video-stretch";           /* <bool> 设置是平铺还是保持原有宽高比*/
    public final static String CONFIG_USE_SOFT_DECODING = "use-soft-decoding";        /* <bool>  */
    public final static String CONFIG_FIRST_LAYER = "first-layer";
    public final static String CONFIG_FRAMERATE = "framerate";

    /**
     * Values for first_layer; the default is INDEX_CAMERA.
     */
    public final static String INDEX_CAMERA = "camera";
    public final static String INDEX_FILE = "video";

    /* 视频双屏 */
    public final static String PROP_PARAM = "parameters";                  /* 该属性可设置开始/暂停播放   */
    public final static String PROP_RECT_PARAM = "parameters-rect";
    public final static String PROP_SEEK_PARAM = "parameters-seek";

    public static class PropertyHolder {
        public boolean enable_play = false;
        /**
         * Destination rects default to an empty RectF with all edges 0, so they are written as
         * [0,0,0,0] until set.
         */
        public RectF camera_dst_rect = new RectF(); // 目标surface上的区域
        public RectF video_dst_rect = new RectF();
        /**
         * Source rects default to the whole frame in unit coordinates: left 0, top 0, right 1,
         * bottom 1.
         */
        public RectF camera_src_rect = new RectF(0, 0, 1.0f, 1.0f); // 原始视频上的区域
        public RectF video_src_rect = new RectF(0, 0, 1.0f, 1.0f);
        /**
         * Written between quotes as is, with no escaping; the values defined here are INDEX_CAMERA
         * and INDEX_FILE.
         */
        public String first_layer = INDEX_CAMERA; // 最上层是相机(camera)还是视频（video）
        public int current_pos = 0;
        public double camera_bound_width = 0;
        /**
         * Border colours default to transparent, and border width and miter to 0; each colour is
         * written as [r, g, b, a] from 0 to 255.
         */
        public int camera_bound_color = Color.TRANSPARENT;
        public double camera_bound_miter = 0;
        public double video_bound_width = 0;
        public int video_bound_color = Color.TRANSPARENT;
        public double video_bound_miter = 0;
    }

    public static class PropertyBuilder {
        public PropertyHolder holder = new PropertyHolder();

        /**
         * Writes only enable-play, as a JSON boolean through %b.
         */
        public Property makeProperty() {
            String json = String.format(Locale.ENGLISH, "{\n" +
                            "\"enable-play\" : %b}",
                    holder.enable_play);

            return new Property(json, true);
        }

        /**
         * Writes only current-pos, as an integer with %d.
         */
        public Property makeSeekProperty() {
            String json = String.format(Locale.ENGLISH, "{\n" +
                            "\"current-pos\" : %d}",
                    holder.current_pos);

            return new Property(json, true);
        }

        /**
         * RectF holds edges but the JSON takes [x, y, width, height], so each rect is written as
         * left, top, width(), height(). A camera_dst_rect of left 0.5, top 0, right 1, bottom 0.5
         * becomes [0.500000,0.000000,0.500000,0.500000].
         */
        public Property makeRectProperty() {
            String json = String.format(Locale.ENGLISH, "{\n" +
                            "\"camera-dst-rect\" : [%f,%f,%f,%f], \n" +
                            "\"camera-src-rect\" : [%f,%f,%f,%f], \n" +
                            "\"video-dst-rect\" : [%f,%f,%f,%f], \n" +
                            "\"video-src-rect\" : [%f,%f,%f,%f], \n" +
                            "\"first-layer\" : \"%s\", \n" +
                            "\"camera-bound\" : {\n" +
                            "\"width\" : %f,\n" +
                            "\"miter\" : %f,\n" +
                            "\"color\" : [%d,%d,%d,%d]" +
                            "},\n" +
                            "\"video-bound\" : { \n" +
                            "\"width\" : %f,\n" +
                            "\"miter\" : %f,\n" +
                            "\"color\" : [%d,%d,%d,%d]" +
                            "}" +
                            "}",
                    holder.camera_dst_rect.left, holder.camera_dst_rect.top, holder.camera_dst_rect.width(), holder.camera_dst_rect.height(),
                    holder.camera_src_rect.left, holder.camera_src_rect.top, holder.camera_src_rect.width(), holder.camera_src_rect.height(),
                    holder.video_dst_rect.left, holder.video_dst_rect.top, holder.video_dst_rect.width(), holder.video_dst_rect.height(),
                    holder.video_src_rect.left, holder.video_src_rect.top, holder.video_src_rect.width(), holder.video_src_rect.height(),
                    holder.first_layer,
                    holder.camera_bound_width, holder.camera_bound_miter,
                    Color.red(holder.camera_bound_color), Color.green(holder.camera_bound_color), Color.blue(holder.camera_bound_color),Color.alpha(holder.camera_bound_color),
                    holder.video_bound_width, holder.video_bound_miter,
                    Color.red(holder.video_bound_color), Color.green(holder.video_bound_color), Color.blue(holder.video_bound_color),Color.alpha(holder.video_bound_color)
                    );


            // Logs the full rect JSON through TLog on each call.
            TLog.e("json %s", json);
            return new Property(json, true);
        }
    }
}
