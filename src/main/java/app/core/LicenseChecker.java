/*
 * Static helpers for the licence and overlay checks and for two-button alert dialogs. The three
 * licence methods give the same answer, each passing its context to LicenseService.check. Each
 * dialog helper builds, shows and returns its dialog, with the positive and negative buttons both
 * sent to one listener. The string overload of showMessageDialog does the building for both
 * overloads, and showResourceDialog is showConfirmDialog with OK and Cancel labels.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;

import it.claudio.chimera.virtual.volume.R;

/**
 * Licence and overlay checks, plus the small dialogs the settings screens show.
 */
public final class LicenseChecker {

    // All licence answers come from the licence service.
    public static boolean isLicensed(Context context) {
        return LicenseService.check(context);
    }

    public static boolean isLicenseValid(Context context) {
        return LicenseService.check(context);
    }

    public static boolean checkLicense(Activity activity) {
        return LicenseService.check(activity);
    }

    // Overlays need an explicit grant only from API 23.
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        // On older releases no check is made, so callers always get true.
        return true;
    }

    public static AlertDialog showMessageDialog(Activity activity, int titleRes, int messageRes, int iconRes,
            DialogInterface.OnClickListener listener) {
        // Resolves both ids to strings with the activity and then uses the string overload, so the
        // two overloads build the same dialog.
        return showMessageDialog(activity, activity.getString(titleRes), activity.getString(messageRes), iconRes, listener);
    }

    // Both buttons go to the listener, which tells them apart by the button id.
    public static AlertDialog showMessageDialog(Activity activity, String title, String message, int iconRes,
            DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setIcon(iconRes)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .create();
        // show() runs before returning, so the caller gets a dialog already on screen and can keep
        // the reference to dismiss it later.
        dialog.show();
        return dialog;
    }

    public static AlertDialog showResourceDialog(Activity activity, int titleRes, int messageRes, int iconRes,
            DialogInterface.OnClickListener listener) {
        return showConfirmDialog(activity, titleRes, messageRes, iconRes, R.string.ok, R.string.cancel, listener);
    }

    public static AlertDialog showConfirmDialog(Activity activity, int titleRes, int textRes, int iconRes, int okRes,
            int cancelRes, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(textRes)
                .setIcon(iconRes)
                .setPositiveButton(okRes, listener)
                .setNegativeButton(cancelRes, listener)
                .create();
        dialog.show();
        return dialog;
    }
}
