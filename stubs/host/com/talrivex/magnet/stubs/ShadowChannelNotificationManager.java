package com.talrivex.magnet.stubs;

import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Stand-in for the device's notification service, one member: as on a device, deleting a channel
 * also removes the notifications posted on it, which Robolectric's shadow leaves in place.
 */
@Implements(NotificationManager.class)
public class ShadowChannelNotificationManager extends ShadowNotificationManager {

    @Override
    @Implementation
    protected void deleteNotificationChannel(String channelId) {
        super.deleteNotificationChannel(channelId);
        for (StatusBarNotification posted : getActiveNotifications()) {
            if (channelId.equals(posted.getNotification().getChannelId())) cancel(posted.getTag(), posted.getId());
        }
    }
}
