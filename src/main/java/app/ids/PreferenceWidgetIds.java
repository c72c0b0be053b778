/*
 * Holds a single compile-time int constant for code elsewhere to reference.
 */
package app.ids;

public final class PreferenceWidgetIds {

    public static final int preference_widget_seekbar = 2131558440;
}
