/*
 * Holds an attribute array and an index into it; index 0 selects its only entry.
 */
package app.ids;

public final class SeekBarPreferenceStyleable {

    public static final int[] SeekBarPreference = new int[] {
        2130968678
    };

    public static final int SeekBarPreference_max = 0;
}
