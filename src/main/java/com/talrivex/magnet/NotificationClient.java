/*
 * Posts or removes a notification per channel id, using the app label as the channel name and the
 * app's "icon" drawable. Below API 26 the notification id is the channel id's hashCode, and delete
 * cancels that id. From API 26 the id stays 0, and delete removes the whole channel. Every
 * exception is caught and printed, so callers get no failure signal.
 */
package com.talrivex.magnet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;

public class NotificationClient {

    public static void notify(Context context, String channelId, String title, String text, boolean showContentIntent, boolean sticky){

        try {

            PackageManager packageManager = context.getPackageManager();
            String name = context.getApplicationInfo().packageName;
            ApplicationInfo applicationInfo = null;
            try {
                // If the lookup fails, applicationInfo stays null and the channel name falls back
                // to an empty label.
                applicationInfo = packageManager.getApplicationInfo(name, 0);
            } catch (PackageManager.NameNotFoundException ex) {}
            String channelName = (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "").toString();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            int notificationId = 0;
            // Below API 26 there are no channels, so the channel id only feeds the notification
            // id, via its hashCode, and the priority is set directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context);
                builder.setPriority(Notification.PRIORITY_DEFAULT);
                notificationId = channelId.hashCode();
            } else {
                // Creating a channel with an id that already exists is allowed. Sound and
                // vibration are turned off.
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setSound(null, null);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
                builder = new Notification.Builder(context, channel.getId());
            }

            if (showContentIntent) {
                if (name != ""){
                    // The content intent launches MainActivity of this package as a launcher
                    // entry.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setClassName(name, "com.talrivex.magnet.MainActivity");
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                }
            }

            // The same drawable serves as the small icon and, decoded to a bitmap, as the large
            // icon.
            int iconId = context.getResources().getIdentifier("icon", "drawable", name);
            // sticky makes the notification ongoing, so the user cannot swipe it away, and a tap
            // never auto-cancels it.
            builder.setSmallIcon(iconId)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId))
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(false)
                .setOngoing(sticky);

            // Below API 26, posting again for the same channel id replaces the earlier
            // notification, because the id is the same hash.
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Errors, including an unknown channel, are only printed.
     */
    public static void delete(Context context, String channelId)
    {
        try {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                notificationManager.cancel(channelId.hashCode());
            else
                notificationManager.deleteNotificationChannel(channelId);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
