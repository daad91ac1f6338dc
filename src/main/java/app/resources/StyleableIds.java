/*
 * Holds an int default of zero and a one-element int array constant.
 */
package app.resources;

public final class StyleableIds {
    public static final int defaultValue;
    public static final int[] ten;
    
    static {
        defaultValue = 0;
        ten = new int[] { 2130968846 };
    }
}
