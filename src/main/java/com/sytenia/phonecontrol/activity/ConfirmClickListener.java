/*
 * Confirm-button handler: calls requestMcuDisconnectMiracast, shows the disconnecting view and
 * sets disconnectByUser to 1. StartActivityReceiver and FirstUseCheckTask check that flag and then
 * skip the Miracast retry and the reconnect flag.
 */
package com.sytenia.phonecontrol.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;

import com.sytenia.phonecontrol.common.AppState;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	final StartActivity activity;
	
	ConfirmClickListener(StartActivity startActivity) {
		this.activity = startActivity;
	}
	@SuppressLint("NewApi")
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.requestMcuDisconnectMiracast();
		this.activity.showDisconnectingView();
		AppState.disconnectByUser = 1;
	}
}
