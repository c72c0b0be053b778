/*
 * Holds a single compile-time int constant for code elsewhere to reference.
 */
package app.ids;

public final class SeekBarIds {

    public static final int seekbar = 2131361956;
}
