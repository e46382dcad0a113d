/*
 * Receives the asynchronous result of PhoneCtrlService.requestHidProfile. It stores the input
 * device proxy in hidProfile or clears it, and connectHid needs that proxy before it can act.
 */
package com.sytenia.phonecontrol.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;

@SuppressLint("NewApi")
class ProfileListener implements BluetoothProfile.ServiceListener {
	final PhoneCtrlService owner;

	ProfileListener(PhoneCtrlService service) {
		owner = service;
	}

	// Called when a profile is connected
	@SuppressLint("NewApi")
	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		// Only the input device profile is requested, so the profile argument is not checked
		// before the cast.
		owner.hidProfile = (BluetoothInputDevice) proxy;
		
	}

	// Called when a profile is disconnected
	@Override
	public void onServiceDisconnected(int profile) {

		owner.hidProfile = null;

	}
}
