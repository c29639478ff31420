/*
 * Holds a filter type name and the configuration key "name".
 */
package com.lorvinia.pulse.filter.filters;

public class LorviniaSceneFilter {

    public static final String TYPE_NAME = "LorviniaScene";

    public static final String CONFIG_NAME = "name";
}
