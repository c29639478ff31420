/*
 * Holds only string constants: the face effect filter type name, the config key for choosing an
 * effect, and the effect names that key accepts.
 */
package com.lorvinia.pulse.filter.filters;

/**
 * 归纳属性
 */
public class LorviniaFaceMonsterFilter {
    public static final String TYPE_NAME = "LorviniaFaceMonster";

    /* 脸型编辑器 */
    public final static String CONFIG_TYPE = "type";         // <str> 脸型特效名字 使用TYPE_*
    public final static String TYPE_Empty = "";              // 清除指定类型的脸型特效
    /**
     * Each effect value is a lowercase hyphenated name, meant to be passed under the CONFIG_TYPE
     * key.
     */
    public final static String TYPE_BigNose = "big-nose";    // big-nose为大鼻子
    public final static String TYPE_PieFace = "pie-face";    // pie-face为大饼脸
    public final static String TYPE_SquareFace = "square-face";     // square-face为方脸
    public final static String TYPE_ThickLips = "thick-lips";       // thick-lips为大嘴巴
    public final static String TYPE_SmallEyes = "small-eyes";       // small-eyes为小眼睛
    public final static String TYPE_PapayaFace = "papaya-face";     // papaya-face为木瓜脸
    public final static String TYPE_SnakeFace = "snake-face";       // snake-face为蛇精脸
}
