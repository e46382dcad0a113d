/*
 * When a Bluetooth profile proxy connects, stores each connected device's address in
 * AppState.hostAddress and has StartActivity check the SPP connection after each one. With no
 * connected devices it returns early, and disconnection is ignored.
 */
package com.sytenia.phonecontrol.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.sytenia.phonecontrol.common.AppState;

import java.util.List;

class ProfileServiceListener implements BluetoothProfile.ServiceListener {
	final StartActivity activity;
	
	ProfileServiceListener(StartActivity startActivity) {
		this.activity = startActivity;
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		List<BluetoothDevice> devs = proxy.getConnectedDevices();
		if (devs == null || devs.size() <= 0) {
			return;
		}
		// Checks SPP for each connected device. hostAddress ends up holding the last device in
		// the list.
		for(BluetoothDevice device : devs){
			AppState.hostAddress = device.getAddress();
			this.activity.checkSppConnection();
		}
	}
	@Override
	public void onServiceDisconnected(int profile) {

	}
}
