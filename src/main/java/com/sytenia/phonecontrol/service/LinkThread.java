/*
 * Runs the handshake retry loop. Every five seconds it resends the link command until
 * PhoneCtrlService.hostLinked becomes true. After five unanswered tries it closes the connection
 * and broadcasts the failure action.
 */
package com.sytenia.phonecontrol.service;

import android.content.Intent;

class LinkThread extends Thread {
	final PhoneCtrlService owner;

	LinkThread(PhoneCtrlService service) {
		owner = service;
	}

	public void run() {
		owner.linkAttempts = 0;
		// With no reply, it sends at about 5, 10, 15, 20 and 25 seconds, and the sixth wake-up at
		// about 30 seconds closes the link. An interrupted sleep skips that round's count.
		do {
			if (owner.hostLinked)
				break;
			try {
				Thread.sleep(5000);
				owner.linkAttempts += 1;

				if (owner.linkAttempts <= 5 && !owner.hostLinked) {
					owner.sendToHost(">>APK,LINK,VADPLUS\n");
				}

				if (owner.linkAttempts > 5 && !owner.hostLinked) {// 已經失敗5次了

					// 關閉連線
					owner.closeConnection();

					Intent intentCommunicateWithHostFailed = new Intent();
					intentCommunicateWithHostFailed
							.setAction("activity_communicate_with_host_failed");
					owner.sendBroadcast(intentCommunicateWithHostFailed);
					break;
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (owner.linkAttempts <= 5);
		owner.linkAttempts = 0;
	}

}
