/*
 * Turns numeric message codes into service actions on the main thread: toasts for calibration
 * results, link teardown with or without an error broadcast, and delayed HID connect and
 * disconnect broadcasts. Codes other than 2, 4, 5, 6, 8, 9 and 10 are ignored.
 */
package com.sytenia.phonecontrol.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.sytenia.phonecontrol.common.AppState;

class ServiceHandler extends Handler {
	final PhoneCtrlService owner;

	ServiceHandler(PhoneCtrlService service) {
		owner = service;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {

		case 5:
			owner.toaster.show("座標校正完成", Toast.LENGTH_LONG);
			break;

		case 6:
			owner.toaster.show("座標校正已取消", Toast.LENGTH_LONG);
			break;

		case 4:
			owner.toaster.show("校正座標已恢復", Toast.LENGTH_LONG);
			break;

		case 2:
			owner.closeConnection();

			Intent intentCommunicateWithHostError = new Intent();
			intentCommunicateWithHostError
					.setAction("activity_communicate_with_host_error");
			owner.sendBroadcast(intentCommunicateWithHostError);

			break;

		case 10:
			// delayHandler is created on first use on this handler's thread. Both HID tasks wait
			// one second before broadcasting.
			if (owner.delayHandler == null)
				owner.delayHandler = new Handler();
			owner.delayHandler.postDelayed(owner.hidConnectedTask, 1000);
			break;

		case 9:
			if (AppState.orientationFlipped) {
				AppState.orientationFlipped = false;
				Intent intent2 = new Intent();
				intent2.setAction("activity_orientation_recovery");
				owner.sendBroadcast(intent2);
			}

			if (owner.delayHandler == null)
				owner.delayHandler = new Handler();
			owner.delayHandler.postDelayed(owner.hidDisconnectedTask, 1000);
			break;

		case 8:
			// Teardown happens only after the handshake started; otherwise the message has no
			// effect.
			if (owner.handshakeStarted) {
				owner.closeConnection();
			}
			break;

		}
	}
}
