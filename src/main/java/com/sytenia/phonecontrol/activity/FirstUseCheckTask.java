/*
 * On the first launch, clears the IS_FIRST_USE preference and opens the user guide. On later
 * launches, it sets reconnectNeeded while startupChecked is still false, unless the user
 * disconnected, then broadcasts the signal that StartActivityReceiver turns into
 * startTwoWayConnection.
 */
package com.sytenia.phonecontrol.activity;

import android.content.Intent;

import com.sytenia.phonecontrol.common.AppState;

class FirstUseCheckTask implements Runnable {
	final StartActivity activity;
	FirstUseCheckTask(StartActivity startActivity) {
		this.activity = startActivity;
	}

	@Override
	public void run() {
		Intent intent = new Intent();
		boolean isFirstUse = this.activity.prefs.getBoolean("IS_FIRST_USE", true);
		if (isFirstUse) {
			this.activity.prefsEditor.putBoolean("IS_FIRST_USE", false);
			this.activity.prefsEditor.commit();
			intent.setClass(this.activity, UserGuideActivity.class);
			this.activity.startActivity(intent);
		} else {

			if (!AppState.startupChecked) {
				AppState.startupChecked = true;
				if (AppState.disconnectByUser!=1) {
					AppState.reconnectNeeded = true;
				}
			}

			Intent intent2 = new Intent();
			intent2.setAction("activity_two_way_connection_start");
			this.activity.sendBroadcast(intent2);
		}
	}
}
