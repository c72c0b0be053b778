package app.core;

import android.content.Context;

/**
 * Stands in for the licence server, which is not reachable here, and always refuses.
 */
public final class LicenseService {

    // The answer the licence server would give; without it every check is refused.
    public static boolean check(Context context) {
        return false;
    }
}
