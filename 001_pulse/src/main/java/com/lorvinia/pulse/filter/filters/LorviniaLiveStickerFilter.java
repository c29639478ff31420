/*
 * Holds only string constants: a filter type name and two configuration keys.
 */
package com.lorvinia.pulse.filter.filters;

public class LorviniaLiveStickerFilter {

    public static final String TYPE_NAME = "LorviniaLiveSticker";
    public static final String CONFIG_ID = "group";
    public static final String CONFIG_RENDER_TYPE = "render-type";
}
