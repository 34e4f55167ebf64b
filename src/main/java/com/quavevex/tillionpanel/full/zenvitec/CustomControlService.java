/*
 * Replaces the pop library's foreground notification with one whose body is the
 * view_custom_notification RemoteViews layout. Tapping it fires the pending intent that the base
 * class builds for the given pop id.
 */
package com.quavevex.tillionpanel.full.zenvitec;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zenvitec.buzzad.benefit.pop.PopControlService;
import com.zenvitec.buzzad.benefit.pop.PopNotificationConfig;
import com.quavevex.tillionpanel.full.R;

public class CustomControlService extends PopControlService {
    @Override
    protected Notification buildForegroundNotification(String popId, PopNotificationConfig config) {
        PendingIntent pendingIntent = getPopPendingIntent(popId, this);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before a notification on Android 8 or later can use the
            // channel id below; older versions have no channels.
            createNotificationChannelIfNeeded();
            builder = new NotificationCompat.Builder(this, "BuzzAdBenefitPop");
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.view_custom_notification);
        builder.setSmallIcon(config.getSmallIconResId())
                .setContent(remoteViews)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setShowWhen(false);

        // getColor returns an object that may be null, and unboxing null for setColor(int) would
        // throw, so no color is set in that case.
        if (config.getColor() != null) {
            builder.setColor(config.getColor());
        }
        return builder.build();
    }
}
