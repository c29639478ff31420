/*
 * Holds only the type name and the four config keys for a crop filter's edges.
 */
package com.lorvinia.pulse.filter.filters;

public class CropFilter {
    public static final String TYPE_NAME = "Crop";

    public static final String CONFIG_LEFT = "left";
    public static final String CONFIG_TOP = "top";
    public static final String CONFIG_RIGHT = "right";
    public static final String CONFIG_BOTTOM = "bottom";
}
