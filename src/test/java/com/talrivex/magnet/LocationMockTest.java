/*
 * Follows the location mock service from the app's start request through position updates to stop,
 * checking the test providers, the notification and the state reported to native code. The app
 * only asks Android to start the service, so deliver plays the host and builds the service from
 * that request. Further tests cover refused mock-location permission, duplicate state broadcasts
 * and how LocationUtils packs a fix into an intent.
 */
package com.talrivex.magnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

public class LocationMockTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The service's mocked fixes are read back through this manager.
     */
    private final LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    /** The host's part: Android creates the service from the intent the app started it with. */
    private ServiceController<LocationMockService> deliver(MainActivity app) {
        ServiceController<LocationMockService> service =
                Robolectric.buildService(LocationMockService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return service;
    }

    @Test
    public void mockRunsFromStartThroughUpdatesToStop() throws Exception {
        MainActivity app = launch();
        // Stopping before any start returns false.
        assertFalse(app.stopLocationMock());
        assertTrue(app.startLocationMock());
        ServiceController<LocationMockService> service = deliver(app);
        assertEquals(1, app.stateLocationMock());
        // A second start while running returns true but starts no further service.
        assertTrue(app.startLocationMock());
        assertNull(shadowOf(app).getNextStartedService());

        // The update goes out as another intent to the same service, delivered here with start id
        // 2.
        assertTrue(app.updateLocationMock(55.75, 37.61, 120, 5));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // One fix is set on both the GPS and the network test provider.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = locations.getLastKnownLocation(provider);
            assertEquals(55.75, fix.getLatitude(), 1e-9);
            assertEquals(37.61, fix.getLongitude(), 1e-9);
            assertEquals(120, fix.getAltitude(), 1e-9);
            assertEquals(5f, fix.getAccuracy(), 1e-6);
        }
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(1234);
        assertTrue(shown.getSmallIcon().getResId() != 0);
        // The notification text rounds to four decimals, giving Lat: 55.7500 Lon: 37.6100.
        assertEquals(String.format("Lat: %.4f Lon: %.4f", 55.75, 37.61), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        long sent = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER).getTime();
        // With no further update the GPS fix time still advances, so the service keeps re-posting
        // the last fix.
        await(() -> locations.getLastKnownLocation(LocationManager.GPS_PROVIDER).getTime() > sent);

        assertTrue(app.stopLocationMock());
        // stopLocationMock asks Android to stop the service; destroying it then brings state 0 and
        // removes the notification and the GPS test provider.
        assertEquals(LocationMockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(0, app.stateLocationMock());
        assertNull(shadowOf(notifications).getNotification(1234));
        assertFalse(locations.getAllProviders().contains(LocationManager.GPS_PROVIDER));
        assertEquals(Arrays.asList("tpsLocationMockServiceState(1)", "tpsLocationMockServiceState(0)"), calls);
    }

    @Test
    public void serviceStopsOnIntentWithoutFixWhenMockingIsRefused() {
        MainActivity app = launch();
        app.startLocationMock();
        ServiceController<LocationMockService> service = deliver(app);
        // Setting the mock-location app op to errored refuses mocking for this app.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        // This plain intent carries no fix; with mocking refused, the service marks itself
        // stopped, calls stopSelf and reports state 0.
        service.withIntent(new Intent(context, LocationMockService.class)).startCommand(0, 2);
        ShadowLooper.idleMainLooper();

        assertTrue(service.get().isStop());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Arrays.asList("tpsLocationMockServiceState(1)", "tpsLocationMockServiceState(0)"), calls);

        // Started again while mocking is still refused, the new service fails to start and goes.
        assertTrue(app.startLocationMock());
        LocationMockService again = deliver(app).get();
        assertTrue(again.isStop() && shadowOf(again).isStoppedBySelf());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(1234));
        // The state reads 0 after this second attempt.
        assertEquals(0, app.stateLocationMock());
    }

    @Test
    public void repeatedStateBroadcastCallsNativeOnce() {
        MainActivity app = launch();
        app.startLocationMock();
        deliver(app);
        // A repeat of state 1 while the state is already 1 is not forwarded to native code again.
        context.sendBroadcast(new Intent(LocationMockService.BroadcastChannel).putExtra(LocationMockService.BroadcastStateTag, 1));
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("tpsLocationMockServiceState(1)"), calls);
    }

    @Test
    public void locationTravelsAsExactlyFourValues() {
        // Packing null gives null rather than an intent.
        assertNull(LocationUtils.packLocation(context, null));
        // A round trip keeps latitude, longitude, altitude and accuracy, with accuracy widened to
        // double for the comparison.
        Location back = LocationUtils.unpackLocation(LocationUtils.packLocation(context, LocationUtils.createLocation(1.5, -2.5, 3, 4)));
        assertEquals(Arrays.asList(1.5, -2.5, 3.0, 4.0), Arrays.asList(back.getLatitude(), back.getLongitude(), back.getAltitude(), (double) back.getAccuracy()));
        // A location array of three values, or no array at all, unpacks to null.
        assertNull(LocationUtils.unpackLocation(new Intent().putExtra(LocationMockService.BroadcastLocationTag, new double[]{1, 2, 3})));
        assertNull(LocationUtils.unpackLocation(new Intent()));
    }
}
