/*
 * Holds one int identifier, assigned once in a static initializer.
 */
package app.resources;

public final class ResourceIdThree {
    public static final int id;
    
    static {
        id = 2131492994;
    }
}
