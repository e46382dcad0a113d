/*
 * Maps connection broadcasts to StartActivity views and actions, choosing the view from shared
 * AppState flags. Bluetooth loss picks its view by whether Wi-Fi is on, and Wi-Fi loss picks by
 * whether Bluetooth is connected. A Miracast drop either shows the disconnected view after a user
 * disconnect or sets a retry and reopens direct WLAN. SPP failures and errors share
 * handleSppCommFail, and errors also show a long toast. Orientation broadcasts re-show the overlay
 * in landscape or portrait.
 */
package com.sytenia.phonecontrol.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.Toast;

import com.sytenia.phonecontrol.common.AppState;

class StartActivityReceiver extends BroadcastReceiver {
	final StartActivity activity;
	
	StartActivityReceiver(StartActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("activity_two_way_connection_start")) {
			this.activity.startTwoWayConnection();
		} else if (action.equals("activity_bt_disconnected")
				|| action.equals("activity_bt_closed")) {
			if (AppState.wifiEnabled) {
				this.activity.showBtDisconnectedView();
			} else {
				this.activity.showWifiBtDisconnectedView();
			}
		} else if (action.equals("activity_wifi_closed")) {
			if (AppState.btConnected) {
				this.activity.showWifiClosedNote();
			} else {
				this.activity.showWifiBtDisconnectedView();
			}
		} else if (action.equals("activity_mira_disconnected")) {
			// ConfirmClickListener sets disconnectByUser to 1; any other value treats the drop as
			// unexpected and retries.
			if (AppState.disconnectByUser == 1) {
				this.activity.showDisconnectedView();
			} else {
				AppState.miracastRetry = 1;
				this.activity.openDirectWlan();
			}
		} else if (action.equals("activity_carmira_disconnected")) {
			this.activity.showDisconnectingView();
		} else if (action.equals("activity_hid_profile_connected")) {
			AppState.hidState = 4;
			// store last connected bluetooth MAC address
			this.activity.prefsEditor.putString("LAST_CONN_ADDR", AppState.hostAddress);
			this.activity.prefsEditor.commit();
			// In Miracast mode the connected view needs both miracastConnected and miraOn; in any
			// other case the current view stays.
			if (AppState.currentMode == "HDMI") {
				this.activity.showHdmiConnectedView();
			} else if (AppState.currentMode == "MIRACAST" && AppState.miracastConnected && AppState.miraOn) {
				this.activity.showConnectedView();
			}
		} else if (action.equals("activity_hid_profile_connect_failed")) {
			this.activity.showDisconnectedView();
		} else if (action.equals("activity_communicate_with_host_success")) {
			this.activity.checkHdmiMode();
		} else if (action.equals("activity_communicate_with_host_failed") ||
			action.equals("activity_spp_profile_connect_failed")) {
			this.activity.handleSppCommFail();
        } else if (action.equals("activity_communicate_with_host_error")) {
			this.activity.handleSppCommFail();
			this.activity.toaster.show("通信異常\n請等待10秒後重新連接", Toast.LENGTH_LONG);
		} else if (action.equals("activity_hdmi_background_chg")) {
			// A changed HDMI background rebuilds the screen through initView.
			this.activity.initView();
		} else if (action.equals("activity_orientation_chg")) {
			this.activity.showOverlay(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if (action
				.equals("activity_orientation_recovery")) {
			this.activity.showOverlay(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

	}

}
