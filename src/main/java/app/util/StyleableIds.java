/*
 * Holds fixed int arrays as public static constants, one per field, with no methods or state of
 * their own; callers read the values directly.
 */
package app.util;

public final class StyleableIds {

    /**
     * final fixes only the array reference, so writing an element changes it for every reader of
     * the field.
     */
    public static final int[] attrsGroupA = {2130903321, 2130903322};
    public static final int[] attrsGroupB = {2130903097, 2130903098, 2130903100, 2130903101};
    public static final int[] attrsGroupC = {2130903096};
    public static final int[] attrsGroupD = {16843017, 16843264, 2130903263};
    public static final int[] attrsGroupE = {16843191, 16843192, 16843193, 16843194, 2130903093, 2130903094, 2130903203,
            2130903280, 2130903282, 2130903283, 2130903284, 2130903286, 2130903287, 2130903380, 2130903416, 2130903417};
    public static final int[] attrsGroupF = {16842964, 16842973, 16843039, 2130903225, 2130903266, 2130903296, 2130903297,
            2130903299, 2130903301, 2130903304, 2130903307, 2130903345};
    public static final int[] attrsGroupG = {2130903294};
    public static final int[] attrsGroupH = {2130903099};
    public static final int[] attrsGroupI = {16843039, 2130903225, 2130903341};
    public static final int[] attrsGroupJ = {16842804, 2130903226, 2130903227};
}
