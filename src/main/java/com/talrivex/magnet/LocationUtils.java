/*
 * Moves a position into and out of a service start intent as four doubles, and checks whether this
 * app may currently supply mock locations.
 */
package com.talrivex.magnet;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

public class LocationUtils {

        /**
         * Returns true only when the mock-location app op is MODE_ALLOWED for this uid and
         * package. Any other mode, or any exception while asking, gives false.
         */
        public static boolean isAllowMockLocation(Context context) {

        try {
                AppOpsManager opsManager = (AppOpsManager) context.getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
                int op = opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), context.getPackageName());

                return (op == AppOpsManager.MODE_ALLOWED);

            } catch (Exception e) {

        }

        return false;
    }

    public static Location createLocation(double lat, double lon, double alt, double acc){

        // Only latitude, longitude, altitude and accuracy are set; all other fields keep their
        // defaults.
        Location result = new Location("");
        result.setLatitude(lat);
        result.setLongitude(lon);
        result.setAltitude(alt);
        result.setAccuracy((float) acc);

        return result;
    }

    public static Intent packLocation(Context context, Location location) {

        if (location == null)
            return null;

        Intent intent = new Intent(context, LocationMockService.class);
        // Order is latitude, longitude, altitude, accuracy, and unpackLocation reads them back in
        // the same order. Accuracy widens from float to double here and is cast back on unpacking.
        double[] point = new double[4];
        point[0] = location.getLatitude();
        point[1] = location.getLongitude();
        point[2] = location.getAltitude();
        point[3] = location.getAccuracy();
        intent.putExtra(LocationMockService.BroadcastLocationTag, point);

        return intent;
    }

    public static Location unpackLocation(Intent intent){

        double[] point = intent.getDoubleArrayExtra(LocationMockService.BroadcastLocationTag);
        // A missing extra, or an array of any length other than 4, gives null.
        if (point == null || point.length != 4)
            return null;

        return LocationUtils.createLocation(point[0], point[1], point[2], point[3]);
    }
}
