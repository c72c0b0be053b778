package b.c.b;

import android.app.Notification;
import android.os.Bundle;

/**
 * Stand-in for the obfuscated library class that reads a notification's extras.
 */
public final class g {

    public static Bundle a(Notification notification) {
        return notification.extras;
    }
}
