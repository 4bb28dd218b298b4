/*
 * Drives MainActivity's Wi-Fi, connectivity and device-information methods through Robolectric's
 * system service shadows and checks their return values and the native calls they record.
 * Broadcasts play the role of the system's network and supplicant events. Each broadcast is
 * followed by idling the main looper, so the app's receivers have run before any assertion. The
 * tests cover connected-state tracking, removing duplicate SSIDs from the scan list, adding
 * network configurations, Wi-Fi info and control, network type codes, settings screens, developer
 * and mock-location facts, and the installer check.
 */
package com.talrivex.magnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;

public class WifiNetworkTest extends AppTestBase {

    /**
     * This is the application context; the shadows of its system services are configured by the
     * tests and read by the app.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    private final ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

    /**
     * Builds a NetworkInfo that is available, has subtype 0 and carries ssid as extra info;
     * CONNECTED and CONNECTING keep matching detailed states, and every other state maps to
     * DISCONNECTED.
     */
    private static NetworkInfo network(int type, NetworkInfo.State state, String ssid) {
        DetailedState detail = state == NetworkInfo.State.CONNECTED ? DetailedState.CONNECTED
                : state == NetworkInfo.State.CONNECTING ? DetailedState.CONNECTING : DetailedState.DISCONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(detail, type, 0, true, state);
        shadowOf(info).setExtraInfo(ssid);
        return info;
    }

    private void stateChanged(NetworkInfo info) {
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        // Runs the receivers queued on the main looper, so the app's state is updated before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static ScanResult scan(String bssid, String ssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = ssid;
        // Every scan entry gets the same capabilities text, which shows up in getWifiScan's
        // output.
        result.capabilities = "[WPA2]";
        result.level = level;
        return result;
    }

    @Test
    public void wifiStateFollowsConnectedNetwork() {
        MainActivity app = launch();
        // Office is a connected Wi-Fi network, but its name does not make isLemansModeAConnected
        // true.
        stateChanged(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED, "\"Office\""));
        assertTrue(app.isWifiConnected());
        assertFalse(app.isLemansModeAConnected());

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("LN-150_0042");
        shadowOf(wifi).setConnectionInfo(info);
        // This broadcast carries no extra info, so the LN-150_0042 name can only come from the
        // connection info set just above.
        stateChanged(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED, null));
        assertTrue(app.isLemansModeAConnected());

        // Disconnecting clears both flags even though the extra info names the same network.
        stateChanged(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED, "\"LN-150_0042\""));
        assertFalse(app.isWifiConnected() || app.isLemansModeAConnected());
        // Each of the two CONNECTED broadcasts informed once; the disconnect informed nothing.
        assertEquals(Arrays.asList("tpsInform(WIFI, NETWORK_CONNECTED, null)", "tpsInform(WIFI, NETWORK_CONNECTED, null)"), calls);
    }

    @Test
    public void scanListKeepsFirstAccessPointPerSsid() throws Exception {
        MainActivity app = launch();
        // Two entries share the SSID LN-100_7; only the first (aa, -40) is kept, which leaves a
        // list length of 2.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("aa", "LN-100_7", -40), scan("bb", "Home", -60), scan("cc", "LN-100_7", -70)));
        app.WifiScanList();
        // Scan results are handled asynchronously, so the test waits for the SCAN inform before
        // reading the list.
        await(() -> calls.contains("tpsInform(WIFI, SCAN, null)"));

        assertEquals("2", app.wifiScanLength());
        app.setIDX(1);
        // Index 1 is Home, the second unique SSID after LN-100_7.
        assertEquals("Address ID = bb;Name = Home;Capabilities = [WPA2];Sig str = -60dBm;", app.getWifiScan());
        app.setIDX(2);
        // Index 2 is past the end of the two-entry list and gives an empty string.
        assertEquals("", app.getWifiScan());
        // The scan receiver is unregistered once its results have been handled.
        assertTrue(shadowOf(app.getApplication()).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
    }

    @Test
    public void joiningNetworkAddsConfigurationAndInformsOnceConnected() throws Exception {
        MainActivity app = launch();
        // WPA3 is not a security type this call adds: nothing gets configured and the return value
        // stays 0.
        app.setWifiConfiguration("Guest", "pw", "WPA3");
        // A fixed wait gives any background work time to act before the checks show that nothing
        // changed.
        Thread.sleep(300);
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals(0, app.getWifiConfigReturnValue());

        app.setWifiConfiguration("LN-100_7", "secret", "WPA");
        await(() -> app.getWifiConfigReturnValue() == 1);
        // The SSID and key are stored in quotes, as WifiConfiguration expects for text values.
        assertEquals("\"LN-100_7\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals("\"secret\"", wifi.getConfiguredNetworks().get(0).preSharedKey);

        // SCANNING informs nothing, and the first COMPLETED informs CONFIG. The second COMPLETED
        // adds nothing, as the final check shows.
        for (SupplicantState state : new SupplicantState[]{SupplicantState.SCANNING, SupplicantState.COMPLETED, SupplicantState.COMPLETED}) {
            context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state));
            ShadowLooper.idleMainLooper();
            assertEquals(state == SupplicantState.COMPLETED, !calls.isEmpty());
        }
        assertEquals(Arrays.asList("tpsInform(WIFI, CONFIG, null)"), calls);
    }

    @Test
    public void wifiInfoAndControl() throws Exception {
        MainActivity app = launch();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        shadowOf(wifi).setConnectionInfo(info);
        // Wi-Fi is switched off before getSSID; the assertion after it shows that the call turned
        // Wi-Fi back on.
        wifi.setWifiEnabled(false);
        assertTrue(app.getSSID().contains("Office"));
        assertTrue(wifi.isWifiEnabled());
        // The controller address is read from the connection info's address set above.
        assertEquals("127.0.0.5", app.getControllerIPAddress());
        wifi.setWifiEnabled(false);
        assertTrue(app.enableWifi() && wifi.isWifiEnabled());

        // Two acquires followed by one release leave no active lock, so the second acquire does
        // not stack on the first.
        app.acquireMultiCast();
        app.acquireMultiCast();
        app.releaseMultiCast();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());

        app.showWiFiSettings();
        // Nothing resolves the Wi-Fi picker intent yet, so showWiFiSettings starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent picker = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "WifiPicker";
        // Once a settings activity is registered for the picker intent, the same call starts it.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(picker, settingsApp);
        app.showWiFiSettings();
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void networkTypeAndInternetAccess() {
        MainActivity app = launch();
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING, null));
        // A CONNECTING Wi-Fi network already reports type 5. Mobile reports 7, while ethernet and
        // no active network both report 0.
        assertEquals(5, app.getActiveNetworkType());
        // The loopback address gives 4, while a name in the reserved .invalid domain, which does
        // not resolve, gives 5.
        assertEquals(4, app.checkInternetAccess("127.0.0.1"));
        assertTrue(app.isConnectedToInternet("localhost"));
        assertEquals(5, app.checkInternetAccess("no-such-host.invalid"));
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED, null));
        assertEquals(7, app.getActiveNetworkType());
        assertTrue(app.isConnectedToMobileInternet("127.0.0.1"));
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED, null));
        assertEquals(0, app.getActiveNetworkType());
        connectivity.setActiveNetworkInfo(null);
        assertEquals(0, app.getActiveNetworkType());

        // Wi-Fi type codes by SSID: the LB-100_ name gives 1, WT-100 gives 3, any other name gives
        // 5, and no SSID gives 0.
        int[] expected = {1, 3, 5, 0};
        String[] ssids = {"\"LB-100_12\"", "\"WT-100\"", "\"Home\"", null};
        for (int i = 0; i < ssids.length; i++) {
            connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED, ssids[i]));
            assertEquals(expected[i], app.getWiFiNetworkType());
        }
    }

    @Test
    public void settingsScreensStart() {
        MainActivity app = launch();
        app.showNetworkSettings();
        app.openApplicationDevelopmentSettings();
        app.openDeviceInfoSettings();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(app.promptUserForLocation());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // promptUserForLocation returns true with GPS both on and off, but the action check below
        // shows that only one of these two calls starts the location settings screen.
        assertTrue(app.promptUserForLocation());

        // The most recent start comes first.
        for (String action : new String[]{Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_DEVICE_INFO_SETTINGS,
                Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS}) {
            assertEquals(action, shadowOf(app).getNextStartedActivity().getAction());
        }
        // No further starts remain, so each of the other three methods started exactly one screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deviceFactsComeFromTheHost() {
        MainActivity app = launch();
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        // With developer options on and the mock-location op ignored, isDeveloperMode is true and
        // isAllowMockLocation is false.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);

        assertTrue(app.isDeveloperMode());
        assertFalse(app.isAllowMockLocation());
        assertEquals("JX4471203", app.getJuniperData());
    }

    @Test
    public void installerCheckAcceptsOnlyStores() {
        MainActivity app = launch();
        PackageManager pm = context.getPackageManager();
        // With no installer recorded for the package, the check fails.
        assertFalse(app.verifyInstaller());
        // The two store installers are accepted and the sideload installer is rejected.
        String[] installers = {"com.android.vending", "com.amazon.venezia", "com.example.sideload"};
        boolean[] accepted = {true, true, false};
        for (int i = 0; i < installers.length; i++) {
            pm.setInstallerPackageName(context.getPackageName(), installers[i]);
            assertEquals(accepted[i], app.verifyInstaller());
        }
    }
}
