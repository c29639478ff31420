/*
 * Holds only string constants: the SVG image filter type name and the config keys for view width,
 * view height and image path.
 */
package com.lorvinia.pulse.filter.filters;

/**
 * 归纳属性
 */
public class SVGImageFilter {

    public static final String TYPE_NAME = "SVG-Image";

    // config
    public final static String CONFIG_WIDTH = "view-width";                 /* <int> 配置视图的宽度 */
    public final static String CONFIG_HEIGHT = "view-height";                /* <int> 配置视图的高度 */
    public final static String CONFIG_PATH = "image-path";

}
