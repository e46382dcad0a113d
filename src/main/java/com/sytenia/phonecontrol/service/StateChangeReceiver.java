/*
 * Turns system and app broadcasts into shared state and host traffic for the owning service.
 * Changes in the Bluetooth adapter, Bluetooth connection, HID input, HDMI, Wi-Fi, Wi-Fi P2P and
 * Wi-Fi display update flags in AppState, many only when a flag actually flips. Each change then
 * rebroadcasts an activity_ action or posts a numbered message to the service's handler. HDMI and
 * Wi-Fi display changes also push a fresh device status to the host once the handshake has
 * started. Calibration and mode actions from the app map straight to command lines sent through
 * sendToHost.
 */
package com.sytenia.phonecontrol.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.WifiDisplayStatus;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Message;
import android.util.Log;

import com.sytenia.phonecontrol.common.AppState;

/**
 * Keeps the owning service to read its fields and to send broadcasts, handler messages and host
 * commands.
 */
class StateChangeReceiver extends BroadcastReceiver {

	final PhoneCtrlService service;

	StateChangeReceiver(PhoneCtrlService ser) {
		service = ser;
	}

	/**
	 * Overwritten on every onReceive call; it only holds the current broadcast's action.
	 */
	private String action;

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		action = intent.getAction();
		// Bluetooth ON/OFF
		if (action
				.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// Only on, turning off and off are handled; turning on and the 0 default leave every
			// flag alone.
			int btState = intent.getIntExtra(
					BluetoothAdapter.EXTRA_STATE, 0);
			// One intent object is shared by the branches below, each setting its own action
			// before sending.
			Intent it = new Intent(); // 建立 Intent 物件
			if (btState == BluetoothAdapter.STATE_ON) {
				// Acting only on the false-to-true change makes repeated ON broadcasts start the
				// two-way connection once.
				if (AppState.btEnabled == false) {
					AppState.btEnabled = true;
					AppState.connectPending = true;
					it.setAction("activity_two_way_connection_start");
					service.sendBroadcast(it);
				}
			} else if (btState == BluetoothAdapter.STATE_TURNING_OFF) {
				// Turning off and off both clear the enabled and connected flags and broadcast on
				// every call; btTurningOff tells them apart and is cleared once fully off.
				AppState.btEnabled = false;
				AppState.btConnected = false;
				AppState.btTurningOff = true;
				it.setAction("activity_bt_closed");
				service.sendBroadcast(it);
			} else if (btState == BluetoothAdapter.STATE_OFF) {
				AppState.btEnabled = false;
				AppState.btConnected = false;
				AppState.btTurningOff = false;
				it.setAction("activity_bt_closed");
				service.sendBroadcast(it);
			}

		}

		if (action
				.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) { // 接收Bluetooth連接狀態
			// A missing extra defaults to 0, the value of STATE_DISCONNECTED, so it takes the
			// disconnect path.
			int bluetoothState = intent.getIntExtra(
					BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
			if (bluetoothState == BluetoothProfile.STATE_CONNECTED) { // 已連接

				// Guarded by btConnected, so only the first connected broadcast records the host
				// and starts the connection.
				if (AppState.btConnected == false) {
					Log.d("PhoneCtrlService", "藍芽 已連接");
					AppState.connectPending = false;
					AppState.btConnected = true; // 已連接
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// SppConnectThread reads this address to choose the device its socket connects
					// to.
					AppState.hostAddress = device.getAddress();
					Intent it = new Intent(); // 建立 Intent 物件
					it.setAction("activity_two_way_connection_start");
					service.sendBroadcast(it);
				}
			} else if (bluetoothState == BluetoothProfile.STATE_DISCONNECTED) { // 已斷開連接
				// A disconnect is acted on only if a connect was recorded, so duplicates send no
				// second broadcast or handler message.
				if (AppState.btConnected) {
					Log.d("PhoneCtrlService", "藍芽 已斷開");
					AppState.btConnected = false; // 已斷開連接
					Intent it = new Intent(); // 建立 Intent 物件
					it.setAction("activity_bt_disconnected");
					service.sendBroadcast(it);

					Message msg = new Message();
					msg.what = 8;
					service.messageHandler.sendMessage(msg);
				}
			}
		} else if (action.equals("service_connect_hid_profile")) { // 連接HID
			// Uses the hidDevice field, which SppConnectThread sets from hostAddress when it runs.
			service.connectHid(service.hidDevice);
		} else if (action
				.equals("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED")) { // 接收HID連接狀態
			int hidState = intent.getIntExtra(
					BluetoothProfile.EXTRA_STATE, 0);
			if (hidState == BluetoothProfile.STATE_CONNECTED) { // 已連接
				// hidState is set to 4 on connect and 2 on disconnect; comparing first posts
				// handler message 10 or 9 only when the state changes.
				if (AppState.hidState != 4) {
					Log.d("PhoneCtrlService", "HID 已連接");
					AppState.hidState = 4;
					Message msg = new Message();
					msg.what = 10;
					service.messageHandler.sendMessage(msg);
				}
			} else if (hidState == BluetoothProfile.STATE_DISCONNECTED) { // 已斷開連接
				if (AppState.hidState != 2) {
					Log.d("PhoneCtrlService", "HID 已斷開");
					AppState.hidState = 2;
					Message msg = new Message();
					msg.what = 9;
					service.messageHandler.sendMessage(msg);
				}
			}
		} else if (action.equals("android.intent.action.HDMI_PLUGGED")) {
			// A missing state extra counts as unplugged.
			AppState.hdmiPlugged = intent.getBooleanExtra("state", false);
			// Unplugging while the orientation flag is set clears it and broadcasts
			// activity_orientation_recovery.
			if (AppState.hdmiPlugged == false
					&& AppState.orientationFlipped) {
				AppState.orientationFlipped = false;
				Intent it = new Intent(); // 建立 Intent 物件
				it.setAction("activity_orientation_recovery");
				service.sendBroadcast(it);
			}
			// Any plug change is reported to the host right away, without waiting for the
			// ten-second periodic send.
			if (service.handshakeStarted) {
				String smStr = service.buildDeviceMessage();
				service.sendToHost(smStr);
			}
		} else if (action
				.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			Intent it = new Intent(); // 建立 Intent 物件
			// Only enabled and disabled are handled; intermediate states and a missing extra
			// change nothing.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
				if (AppState.wifiEnabled == false) {
					Log.d("PhoneCtrlService", "Wifi 已打開");
					AppState.wifiEnabled = true;
					AppState.connectPending = true;
					it.setAction("activity_two_way_connection_start");
					service.sendBroadcast(it);
				}

			} else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
				if (AppState.wifiEnabled) {
					Log.d("PhoneCtrlService", "Wifi 已關閉");
					AppState.wifiEnabled = false;
					it.setAction("activity_wifi_closed");
					service.sendBroadcast(it);
				}
			}
		} else if (service.p2pManager != null
				&& action
						.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {

			Intent it = new Intent(); // 建立 Intent 物件
			NetworkInfo networkInfo = intent
					.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			if (networkInfo.isConnected()) {
				if (AppState.p2pConnected == false) {
					Log.d("PhoneCtrlService", "WiFi P2P 已连接");
					// A P2P connect also sets miracastConnected and a disconnect clears it, so
					// this branch and the Wi-Fi display branch share that flag.
					AppState.miracastConnected = true;
					AppState.p2pConnected = true;
					AppState.connectPending = true;
					it.setAction("activity_two_way_connection_start");
					service.sendBroadcast(it);
				}
			} else {
				if (AppState.p2pConnected) {
					Log.d("PhoneCtrlService", "WiFi P2P 已断开");
					AppState.miracastConnected = false;
					AppState.p2pConnected = false;
					it.setAction("activity_mira_disconnected");
					service.sendBroadcast(it);
				}
			}

		} else if (service.wifiDisplayAction != null
				&& action.equals(service.wifiDisplayAction.toString())) {
			// Without the extra's name no status is read, but the host update below still runs.
			if (service.wifiDisplayStatusExtra != null) {
				Intent it = new Intent(); // 建立 Intent 物件
				final WifiDisplayStatus status = intent.getParcelableExtra
						(service.wifiDisplayStatusExtra.toString());
				// This chain only logs; the state handling follows separately.
				if (status.getActiveDisplayState() == WifiDisplayStatus.DISPLAY_STATE_CONNECTED) {
					Log.d("PhoneCtrlService", "WifiDisplayStatus.DISPLAY_STATE_CONNECTED");
				} else if (status.getActiveDisplayState() == WifiDisplayStatus.DISPLAY_STATE_CONNECTING) {
					Log.d("PhoneCtrlService", "WifiDisplayStatus.DISPLAY_STATE_CONNECTING");
				} else if (status.getActiveDisplayState() == WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED) {
					Log.d("PhoneCtrlService", "WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED");
				} else {
					Log.d("PhoneCtrlService", "WifiDisplayStatus.Other");
				}
				// Every state except connected, connecting included, counts as a disconnect, but
				// only when miracastConnected was set.
				if (status.getActiveDisplayState() == WifiDisplayStatus.DISPLAY_STATE_CONNECTED) {
					if (AppState.miracastConnected == false) {
						Log.d("PhoneCtrlService", "PhoneMiracastConnected");
						AppState.miracastConnected = true;
						AppState.connectPending = true;
						it.setAction("activity_two_way_connection_start");
						service.sendBroadcast(it);
					}
				} else {
					if (AppState.miracastConnected) {
						Log.d("PhoneCtrlService", "PhoneMiracastDisconnect");
						AppState.miracastConnected = false;
						it.setAction("activity_mira_disconnected");
						service.sendBroadcast(it);

						// Orientation is restored only for a full NOT_CONNECTED state, not while a
						// connection is still being made.
						if (status.getActiveDisplayState() == WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED
								&& AppState.orientationFlipped) {
							AppState.orientationFlipped = false;
							Intent it2 = new Intent(); // 建立 Intent 物件
							it2.setAction("activity_orientation_recovery");
							service.sendBroadcast(it2);
						}
					}

				}
			}

			if (service.handshakeStarted) {
				String smStr = service.buildDeviceMessage();
				service.sendToHost(smStr);
			}

		} else if (action.equals("service_coordinate_calib_request")) {
			// Calibration actions map one-to-one to fixed host command lines.
			service.sendToHost(">>APK,COORDINATE,CORRECT,REQUEST\n");
		} else if (action.equals("service_coordinate_calib_pos_send")) {
			int x = intent.getIntExtra("calib_posx", 0);
			int y = intent.getIntExtra("calib_posy", 0);
			String strPos = intent.getStringExtra("position");
			// With position "A", x 10 and y 20 the line is >>APK,COORDINATE,POSI,A,10,20, followed
			// by a newline; missing ints become 0 and a missing position string becomes "null".
			String PositionCmd = ">>APK,COORDINATE,POSI," + strPos + "," + x
					+ "," + y + ",\n";
			service.sendToHost(PositionCmd);
		} else if (action.equals("service_coordinate_calib_cancel")) {
			service.sendToHost(">>APK,COORDINATE,CANCEL\n");
		} else if (action.equals("service_coordinate_calib_recovery")) {
			service.sendToHost(">>APK,COORDINATE,INIT\n");
		} else if (action.equals("activity_send_miracast_mode")) {
			// Both Miracast actions send fixed lines and change no local state.
			service.sendToHost(">>APK,MODE,MIRACAST\n");
		} else if (action.equals("activity_disconnect_miracast")) {
			service.sendToHost(">>APK,MIRACAST,DISCONNECT\n");
		}

	}

}
