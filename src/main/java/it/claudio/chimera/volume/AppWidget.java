/*
 * Renders the home-screen volume widget from the saved settings and the current stream volume.
 * updateWidget chooses between two layouts: a bar layout with one tappable bar per volume step, or
 * a button layout with mute, down and up buttons and an optional level text on the left or right.
 * Taps are bound to PendingIntents aimed at VIS with short action strings, and VIS forwards each
 * string in-process as a command. onUpdate runs updateWidget for each requested id; enable and
 * disable do nothing.
 */
package it.claudio.chimera.volume;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.RemoteViews;

import app.core.AppUtils;
import app.core.BarResIds;
import app.core.VolumeContext;
import app.core.VolumeSettings;

import it.claudio.chimera.virtual.volume.R;

public class AppWidget extends AppWidgetProvider {

    public static void updateWidget(Context context, AppWidgetManager widgetManager, int widgetId) {
        int icon;
        int volume;
        int maxVolume;
        int bgColor;
        RemoteViews views;
        AudioManager audioManager;
        // Loads the saved settings once, where neither the service nor the settings screen has.
        VolumeSettings settings = VolumeSettings.INSTANCE.init((VolumeContext) context.getApplicationContext());
        // The volume is read only when the bar layout or a level text is shown and the audio
        // service is available; otherwise icon, volume and maximum all stay 0.
        if ((settings.showBarNotification || settings.notificationLevelPos != 0)
            && (audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE)) != null) {
            int stream = AppUtils.getVolumeStream(audioManager, VolumeSettings.INSTANCE);
            icon = AppUtils.getAudioIconResource(stream);
            volume = audioManager.getStreamVolume(stream);
            maxVolume = audioManager.getStreamMaxVolume(stream);
        } else {
            maxVolume = 0;
            icon = 0;
            volume = 0;
        }
        // When notification colours are enabled or the buttons are hidden, all three colour values
        // come from the notification set; otherwise they come from the widget set.
        int alpha = (settings.notificationEColor || !settings.showButtons) ? settings.notificationTransparency : settings.transparency;
        int color = (settings.notificationEColor || !settings.showButtons) ? settings.notificationColor : settings.color;
        bgColor = (settings.notificationEColor || !settings.showButtons) ? settings.notificationBgColor : settings.bgColor;
        String widgetString;
        boolean showLeft;
        boolean showRight;
        if (settings.showBarNotification) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_bar);
            views.setOnClickPendingIntent(R.id.bar_level_0, buildPendingIntent(context, 1, "NV", VIS.class));
            views.setImageViewBitmap(R.id.bar_level_0, AppUtils.createTintedBitmap(context, icon, color, alpha));
            // For example, with maximum 7 and volume 3, entries 0 to 3 take the main colour,
            // entries 4 to 7 take notificationColor1, and any entry above 7 is hidden.
            for (int i = 0; i < BarResIds.barIds.length; i++) {
                if (i > maxVolume) {
                    views.setViewVisibility(BarResIds.barLayoutIds[i], View.GONE);
                } else {
                    views.setViewVisibility(BarResIds.barLayoutIds[i], View.VISIBLE);
                    // Every bar uses request code 5 with its own action, NV plus the index (for
                    // example NV3). PendingIntents whose actions differ stay separate, so each bar
                    // keeps its own tap.
                    views.setOnClickPendingIntent(BarResIds.barIds[i], buildPendingIntent(context, 5, new StringBuilder("NV").append(Integer.toString(i)).toString(), VIS.class));
                    views.setImageViewBitmap(BarResIds.barIds[i], AppUtils.createTintedBitmap(context, R.drawable.ic_audio_bar, i <= volume ? color : settings.notificationColor1, alpha));
                }
            }
            views.setImageViewBitmap(R.id.bg, AppUtils.createTintedBitmap(context, R.drawable.blank, bgColor, 255));
        } else {
            // The percentage rounds to the nearest value: volume 7 of 15 gives (700 + 7) / 15 =
            // 47.
            if (settings.showVolumeInPercentage) {
                // no stream was read when the level is hidden, so the maximum may be 0
                widgetString = context.getString(R.string.volume_n, maxVolume > 0 ? (volume * 100 + (maxVolume / 2)) / maxVolume : 0);
            } else {
                // Otherwise the text shows the raw level and the maximum, for example 7 and 15.
                widgetString = context.getString(R.string.volume__n, volume, maxVolume);
            }
            // Position 1 puts the level on the left and 2 puts it on the right; any other value
            // shows neither.
            if (settings.notificationLevelPos == 1) {
                showLeft = true;
            } else {
                showLeft = false;
            }
            if (settings.notificationLevelPos == 2) {
                showRight = true;
            } else {
                showRight = false;
            }
            views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
            views.setImageViewBitmap(R.id.bg, AppUtils.createTintedBitmap(context, R.drawable.blank, bgColor, 255));
            // The three buttons use distinct request codes 4, 3 and 2 with actions m, d and u,
            // which VIS forwards as command strings.
            views.setOnClickPendingIntent(R.id.muteButton, buildPendingIntent(context, 4, "m", VIS.class));
            views.setOnClickPendingIntent(R.id.downButton, buildPendingIntent(context, 3, "d", VIS.class));
            views.setOnClickPendingIntent(R.id.upButton, buildPendingIntent(context, 2, "u", VIS.class));
            views.setImageViewBitmap(R.id.muteButton, AppUtils.createTintedBitmapFromPrefs(context, R.drawable.ic_volume_off_white));
            views.setImageViewBitmap(R.id.downButton, AppUtils.createTintedBitmapFromPrefs(context, R.drawable.ic_volume_down_white));
            views.setImageViewBitmap(R.id.upButton, AppUtils.createTintedBitmapFromPrefs(context, R.drawable.ic_volume_up_white));
            // Only the chosen side's text, icon and container are set; the other side stays as the
            // layout defines it.
            if (showLeft || showRight) {
                int tvId;
                if (showLeft) {
                    tvId = R.id.tvlPercent;
                } else {
                    tvId = R.id.tvrPercent;
                }
                views.setOnClickPendingIntent(tvId, buildPendingIntent(context, 1, "p", VIS.class));
                views.setTextViewText(tvId, widgetString);
                views.setTextColor(tvId, color);
                int typeId;
                if (showLeft) {
                    typeId = R.id.blVolume;
                } else {
                    typeId = R.id.brVolume;
                }
                int visibility;
                if (settings.showVolumeTypeNotification) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                views.setViewVisibility(typeId, visibility);
                if (settings.showVolumeTypeNotification) {
                    views.setImageViewBitmap(typeId, AppUtils.createTintedBitmap(context, icon, color, alpha));
                    // This icon's intent comes from AppUtils.createServicePendingIntent rather
                    // than buildPendingIntent, with request code 1 and action NV, the same as the
                    // bar layout's icon.
                    views.setOnClickPendingIntent(typeId, AppUtils.createServicePendingIntent(context, 1, "NV", VIS.class));
                }
                int masterId;
                if (showLeft) {
                    masterId = R.id.llVolume;
                } else {
                    masterId = R.id.lrVolume;
                }
                views.setViewVisibility(masterId, View.VISIBLE);
            }
        }
        // Replaces the widget's entire view with the one just built.
        widgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Wraps a service Intent that carries only an action; that action string is the command VIS
     * passes on.
     */
    public static PendingIntent buildPendingIntent(Context context, int requestCode, String action, Class<?> serviceClass) {
        // An existing intent keeps its identity but gets new extras.
        return PendingIntent.getService(context, requestCode, new Intent(context, serviceClass).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id is rebuilt separately; an empty array changes nothing.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
