/*
 * Holds one public constant, a fixed array of three int identifiers.
 */
package app;

public final class AttrIdArray {
    public static final int[] five = new int[] { 2130968669, 2130968670, 2130968671 };
}
