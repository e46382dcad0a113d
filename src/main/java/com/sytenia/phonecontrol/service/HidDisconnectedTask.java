/*
 * ServiceHandler posts this with a one-second delay for message 9, after any orientation recovery.
 * It then sends the HID-disconnected action as an ordered broadcast.
 */
package com.sytenia.phonecontrol.service;

import android.content.Intent;

class HidDisconnectedTask implements Runnable {
	final PhoneCtrlService owner;

	HidDisconnectedTask(PhoneCtrlService service) {
		owner = service;
	}

	@Override
	public void run() {
		Intent intentHidProfileDisconnected = new Intent();
		intentHidProfileDisconnected.setAction("activity_hid_profile_disconnected");
		owner.sendOrderedBroadcast(intentHidProfileDisconnected, null);
	}

}
