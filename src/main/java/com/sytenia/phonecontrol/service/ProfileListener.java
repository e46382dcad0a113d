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
	public void onServiceConnected(int int1, BluetoothProfile bluetoothProfile) {
		owner.hidProfile = (BluetoothInputDevice) bluetoothProfile;
		
	}

	// Called when a profile is disconnected
	@Override
	public void onServiceDisconnected(int int1) {

		// With hidProfile cleared, connectHid does nothing until the proxy connects again.
		owner.hidProfile = null;

	}
}
