/*
 * Starts and stops LocationMockService and forwards locations to it as service intents, while
 * tracking its run state. The start and stop methods never set the state: it changes only when the
 * service broadcasts a state value on its channel. MockServiceReceiver passes that value to
 * setState, which then reports it to native code. The receiver is registered in startService and
 * unregistered when a stop state arrives or when starting fails.
 */
package com.talrivex.magnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class LocationMockController {


	public LocationMockController(Context context) {
		context_ = context;
		mockServiceReceiver_ = new MockServiceReceiver();
	}

	/**
	 * A true result means only that the start request was sent; state_ becomes RunState only when
	 * the service's broadcast arrives. The receiver is registered before the service starts, so
	 * its first state broadcast is not missed.
	 */
	public boolean startService() {
		if (state_ == LocationMockService.RunState) {
			return true;
		}
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(LocationMockService.BroadcastChannel);
			context_.registerReceiver(mockServiceReceiver_, intentFilter);

			Intent serviceIntent = new Intent(context_, LocationMockService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				//if android version >=  Build.VERSION_CODES.O, use startForegroundService to start service.
				context_.startForegroundService(serviceIntent);
			} else {
				context_.startService(serviceIntent);
			}

		} catch (Exception e) {
			Log.e(TAG, "startService error");
			e.printStackTrace();
			// Undoes the registration so a later retry does not register the same receiver twice;
			// an error here is swallowed.
			try {
				context_.unregisterReceiver(mockServiceReceiver_);
			} catch (Exception ignored) { }
			return false;
		}
		return true;
	}


	/**
	 * Sends the stop request only; state_ stays as it is until the service broadcasts StopState.
	 */
	public boolean stopService() {
		if (state_ == LocationMockService.StopState) {
			return true;
		}
		try {
			Intent serviceIntent = new Intent(context_, LocationMockService.class);
			context_.stopService(serviceIntent);
		} catch (Exception e) {
			Log.e(TAG, "stopService error");
			e.printStackTrace();
			return false;
		}
		return true;
	}


	public int state() {
		return state_;
	}


	/**
	 * LocationUtils.packLocation wraps the location in an intent, and it is delivered by starting
	 * the service again with that intent; a null intent returns false.
	 */
	public boolean updateLocation(Location location) {
		Intent serviceIntent = LocationUtils.packLocation(context_, location);
		if (serviceIntent == null)
			return false;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				//if android version >=  Build.VERSION_CODES.O, use startForegroundService to start service.
				context_.startForegroundService(serviceIntent);
			} else {
				context_.startService(serviceIntent);
			}

		} catch (Exception e) {
			Log.e(TAG, "updateLocation error");
			e.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * Repeated states are ignored, so native code hears only about changes. Unregistering on
	 * StopState lets the next startService register the receiver again.
	 */
	private void setState (int state) {
		if (state_ == state) return;
		if (state == LocationMockService.StopState) {
			try {
				context_.unregisterReceiver(mockServiceReceiver_);
			} catch (Exception e) { }
		}
		state_ = state;
		Log.d(TAG, "ChangeState: " + state_);
		//call native function (android -> c++)
		NativeCalls.tpsLocationMockServiceState(state);
	}


	private class MockServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();
			if (data.containsKey(LocationMockService.BroadcastStateTag)) {
				setState(data.getInt(LocationMockService.BroadcastStateTag));
			}
		}
	}

	private static final String TAG = "LocationMockController";

	private Context context_ = null;
	private int state_ = LocationMockService.StopState;
	private MockServiceReceiver mockServiceReceiver_ = null;
}
