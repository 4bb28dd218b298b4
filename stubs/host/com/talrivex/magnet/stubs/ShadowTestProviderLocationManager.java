package com.talrivex.magnet.stubs;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stand-in for the device's location service, four members: Robolectric's LocationManager shadow
 * drops the test-provider calls, so here they work through its own provider-enabled and
 * simulated-location support. Adding a provider is refused, as on the device, unless the app may
 * mock locations.
 */
@Implements(LocationManager.class)
public class ShadowTestProviderLocationManager extends ShadowLocationManager {

    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite,
            boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
            boolean supportsBearing, int powerRequirement, int accuracy) {
        Context app = RuntimeEnvironment.getApplication();
        if (app.getSystemService(AppOpsManager.class).checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app.getPackageName()) != AppOpsManager.MODE_ALLOWED)
            throw new SecurityException("this app may not mock locations");
        setProviderEnabled(provider, false);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        simulateLocation(provider, new Location(location));
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        removeProvider(provider);
    }
}
