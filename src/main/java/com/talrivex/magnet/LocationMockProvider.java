/*
 * Registers a location test provider with LocationManager under the given provider name and pushes
 * mock fixes into it. The constructor first tries to remove the provider if one of that name is
 * enabled. start adds and enables the test provider, and stop removes it. updateLocation stamps
 * the stored Location with the provider name and the current clock times before submitting it.
 * isRun_ gates these calls, so updates before start or after stop return false.
 */
package com.talrivex.magnet;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

public class LocationMockProvider {


	public LocationMockProvider(Context context, String type) {
		type_ = type;
		context_ = context;
		// TAG is an instance field, so appending the type gives each provider its own log tag.
		TAG += type;
		locationManager_ = (LocationManager) context_.getSystemService(Context.LOCATION_SERVICE);

		try {
			//remove location test provider
			if (locationManager_.isProviderEnabled(type_)) {
				locationManager_.removeTestProvider(type_);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "removeTestProvider error");
		}
	}

	/**
	 * Declares a provider that reports altitude but not speed or bearing, with low power and fine
	 * accuracy. Any exception from LocationManager leaves isRun_ false and returns false.
	 */
	public boolean start() {
		if (isRun_) {
			return true;
		}
		try {
			boolean requiresNetwork = false;
			boolean requiresSatellite = false;
			boolean requiresCell = false;
			boolean hasMonetaryCost = false;
			boolean supportsAltitude = true;
			boolean supportsSpeed = false;
			boolean supportsBearing = false;
			locationManager_.addTestProvider(
					type_,
					requiresNetwork,
					requiresSatellite,
					requiresCell,
					hasMonetaryCost,
					supportsAltitude,
					supportsSpeed,
					supportsBearing,
					Criteria.POWER_LOW,
					Criteria.ACCURACY_FINE);
			locationManager_.setTestProviderEnabled(type_, true);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "start error");
			return false;
		}
		isRun_ = true;
		return isRun_;
	}

	/**
	 * The state is always set to stopped, even if removing the provider throws, so this always
	 * returns true.
	 */
	boolean stop() {
		if (!isRun_) {
			return true;
		}
		try {
			locationManager_.removeTestProvider(type_);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "stop error");
		}
		isRun_ = false;
		return !isRun_;
	}


	/**
	 * Resends the last stored location with fresh wall-clock and elapsed-realtime stamps;
	 * LocationManager rejects test locations that lack either time. The stored object is changed
	 * in place.
	 */
	boolean updateLocation() {
		if (!isRun_) {
			return false;
		}

		Location location = currLocation_.get();
		if (location == null) {
			return false;
		}
		location.setProvider(type_);

		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

		try {
			locationManager_.setTestProviderLocation(type_, location);
		} catch (Exception e) {
			Log.d(TAG, "updateLocation error");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Stores the caller's Location object itself, so the caller's instance gets this provider's
	 * name and new timestamps.
	 */
	boolean updateLocation(Location location) {
		if (!isRun_ || location == null) {
			return false;
		}
		currLocation_.set(location);
		return updateLocation();
	}

	public boolean isStop() {
		return !isRun_;
	}

	public boolean isRun() {
		return isRun_;
	}

	Context context_ = null;
	private LocationManager locationManager_ = null;
	private String type_;
	/**
	 * Holds the last location passed in, which the no-argument updateLocation submits again.
	 */
	private final AtomicReference<Location> currLocation_ = new AtomicReference<Location>();
	private boolean isRun_ = false;
	private String TAG = "LocationMockProvider ";
}
