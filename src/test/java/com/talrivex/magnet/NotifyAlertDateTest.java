/*
 * Checks NotificationClient's channel and notification, the alert dialogs of SystemMsgUiHelper and
 * PermissionsHelper, and MainActivity's date and time helpers. Notifications go to a channel whose
 * id the caller names and are shown with id 0; deleting the channel also removes the notification.
 * Alerts report to native code only when marked important. The date helpers are checked by parsing
 * their output back with the default-locale DateFormat.
 */
package com.talrivex.magnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class NotifyAlertDateTest extends AppTestBase {

    @Test
    public void notificationIsPostedOnItsChannelAndDeletedWithIt() {
        MainActivity app = launch();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With both trailing flags true the notification is ongoing and opens MainActivity; the
        // later call with both false gives neither.
        NotificationClient.notify(app, "trips", "Trip", "Recording", true, true);

        NotificationChannel channel = manager.getNotificationChannel("trips");
        // The channel is named Magnet, not after its id, with no sound and no vibration.
        assertEquals("Magnet", channel.getName().toString());
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("Trip", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Recording", shown.extras.getString(Notification.EXTRA_TEXT));
        // The small icon is the drawable named icon, and a large icon is set as well.
        assertEquals(app.getResources().getIdentifier("icon", "drawable", app.getPackageName()), shown.getSmallIcon().getResId());
        assertTrue(shown.getSmallIcon().getResId() != 0 && shown.getLargeIcon() != null);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        NotificationClient.notify(app, "trips", "Trip", "Paused", false, false);
        shown = shadowOf(manager).getNotification(0);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) == 0 && shown.contentIntent == null);
        // Deleting by channel id removes both the channel and the notification posted on it.
        NotificationClient.delete(app, "trips");
        assertNull(manager.getNotificationChannel("trips"));
        assertNull(shadowOf(manager).getNotification(0));
    }

    /**
     * Idles once so the dialog shows, clicks, then idles again so the click handler runs before
     * the assertions.
     */
    private static void click(int button) {
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void alertsReportImportantClosesOnly() {
        MainActivity app = launch();
        // An alert not marked important closes without any native call.
        new SystemMsgUiHelper(app).showAlert("Low storage", false);
        click(DialogInterface.BUTTON_NEGATIVE);
        new SystemMsgUiHelper(app).showAlert("Low storage", true);
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("System alert", shadowOf(alert).getTitle().toString());
        assertEquals("Low storage", shadowOf(alert).getMessage().toString());
        // Important alerts are not cancelable, so back or an outside touch does not dismiss them.
        assertFalse(shadowOf(alert).isCancelable());
        click(DialogInterface.BUTTON_NEGATIVE);

        new PermissionsHelper(app).showAlert("Camera denied", false);
        click(DialogInterface.BUTTON_NEGATIVE);
        new PermissionsHelper(app).showAlert("Camera denied", true);
        // The positive button of an important permissions alert opens this app's details page in
        // Settings and still reports the close.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Permissions denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.talrivex.magnet", settings.getDataString());
        new PermissionsHelper(app).showAlert("Camera denied", true);
        click(DialogInterface.BUTTON_NEGATIVE);

        // Three reports in all: one from the important system alert and one from each important
        // permissions alert, whichever button closed it.
        assertEquals(java.util.Arrays.asList("SystemMsgUiHelper.importantAlertClosed()",
                "PermissionsHelper.importantAlertClosed()", "PermissionsHelper.importantAlertClosed()"), calls);
    }

    @Test
    public void datesFormatInTheLocaleAndParseBack() throws Exception {
        MainActivity app = launch();
        // Month is zero-based as in Calendar, so 0 is January; the string parses back to the same
        // instant in the default locale.
        assertEquals(new GregorianCalendar(2010, 0, 10, 14, 5, 9).getTime(),
                DateFormat.getDateTimeInstance().parse(app.formatDateTime(2010, 0, 10, 14, 5, 9)));
        Calendar date = Calendar.getInstance();
        date.setTime(DateFormat.getDateInstance().parse(app.formatDate(2010, 0, 10)));
        assertArrayEquals(new int[]{2010, 0, 10}, new int[]{date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)});
        // A time alone parses onto 1 January 1970.
        assertEquals(new GregorianCalendar(1970, 0, 1, 14, 5, 9).getTime(), DateFormat.getTimeInstance().parse(app.formatTime(14, 5, 9)));

        Calendar instant = Calendar.getInstance();
        // 2,000,000,000 ms is about 23.1 days after the epoch, so the day and hour depend on the
        // time zone and are taken from Calendar.
        instant.setTimeInMillis(2_000_000_000L);
        // format returns a date string and a time string; parseString turns them into year minus
        // 1900, zero-based month, day, hour, minute and 0 for seconds.
        assertArrayEquals(new int[]{70, 0, instant.get(Calendar.DAY_OF_MONTH), instant.get(Calendar.HOUR_OF_DAY), instant.get(Calendar.MINUTE), 0},
                app.parseString(app.format(2_000_000_000)[0], app.format(2_000_000_000)[1]));
        // An argument of 0 formats the current time, not the epoch, so the year equals this year
        // minus 1900.
        String[] now = app.format(0);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1900, app.parseString(now[0], now[1])[0]);
        // An unparseable date gives six zeros.
        assertArrayEquals(new int[6], app.parseString("not a date", "14:05"));
    }
}
