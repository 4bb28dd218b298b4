package com.talrivex.magnet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.talrivex.magnet.stubs.LemansDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class DiscoveryTest extends AppTestBase {

    /**
     * searchFrom waits for this report, so each assertion sees a finished search.
     */
    private static final String FINISH = "tpsInform(WIFI, SEARCH_DEVICES_FINISH, null)";

    /** Launches with Wi-Fi on 127.0.0.1/8, whose broadcast address 127.255.255.255 stays on this machine. */
    private MainActivity searchFrom(int modeA) throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        MainActivity app = launch();
        app.requestAvailableLemans(modeA);
        // The search runs off the main thread; await keeps pumping the main looper until the
        // finish report lands, and fails after about five seconds of sleeps.
        await(() -> calls.contains(FINISH));
        return app;
    }

    @Test
    public void modeADiscoveryFindsTheDevice() throws Exception {
        try (LemansDevice device = new LemansDevice("127.0.0.7", "LN-100", "Truck7")) {
            MainActivity app = searchFrom(1);

            // One found device gives the mode-A success report, then its IP, model and name, then
            // the finish.
            assertEquals(Arrays.asList("tpsInform(WIFI, MODE_A_DISCOVER_TRUE, null)",
                    "tpsInform(WIFI, DEVICE_FOUND;IP=127.0.0.7;MODEL=LN-100;NAME=Truck7, null)", FINISH), calls);
            assertEquals(1, app.getDiscoverModeA());
            assertEquals(1, app.getWifiConfigReturnValue());
            assertEquals("1", app.wifiScanLength());
            // The scan list puts IP before name before model, each field framed by semicolons.
            assertEquals(";127.0.0.7;Truck7;LN-100;", app.getWifiScan());
            // The ASCII bytes of "@IPBCC,255.255.255.255," sum to 0x4f3.
            assertEquals(Arrays.asList("@IPBCC,255.255.255.255,f3\r"), device.requests);
        }
    }

    @Test
    public void broadcastSearchListsEveryDevice() throws Exception {
        try (LemansDevice one = new LemansDevice("127.0.0.7", "LN-100", "Truck7");
             LemansDevice two = new LemansDevice("127.0.0.8", "LB-100", "Boat2")) {
            MainActivity app = searchFrom(0);

            assertEquals("tpsInform(WIFI, BROADCAST, null)", calls.get(0));
            assertEquals("2", app.wifiScanLength());
            assertEquals(0, app.getDiscoverModeA());
        }
    }

    @Test
    public void noReplyReportsModeAFailure() throws Exception {
        MainActivity app = searchFrom(1);

        // With no device listening, mode A reports failure, and the config return value and scan
        // count stay at zero.
        assertEquals(Arrays.asList("tpsInform(WIFI, MODE_A_DISCOVER_FALSE, null)", FINISH), calls);
        assertEquals(0, app.getDiscoverModeA());
        assertEquals(0, app.getWifiConfigReturnValue());
        assertEquals("0", app.wifiScanLength());
    }

    @Test
    public void shortReplyIsSkipped() throws Exception {
        // Built without a name, this stub sends a short reply; the search drops it with no mode-A
        // report at all, leaving only the finish.
        try (LemansDevice device = new LemansDevice("127.0.0.7", "LN-100")) {
            MainActivity app = searchFrom(1);

            assertEquals(Arrays.asList(FINISH), calls);
            assertEquals("0", app.wifiScanLength());
        }
    }
}
