package app.core;

/**
 * One installed app as shown in the app list.
 */
public class AppInfo {

    public String packageName;
    /**
     * Sorted by its string form, ignoring case, in AppLoadTask.
     */
    public CharSequence label;

    public AppInfo(String packageName, CharSequence label) {
        this.packageName = packageName;
        this.label = label;
    }
}
