/*
 * Sends the device status message to the host every ten seconds while the handshake flag is set.
 */
package com.sytenia.phonecontrol.service;

class PeriodicStatusThread extends Thread {

	final PhoneCtrlService service;

	PeriodicStatusThread(PhoneCtrlService ser) {
		service = ser;
	}

	private String message;

	public void run() {
		while (service.handshakeStarted) { // periodically send device status to the host
			try {
				message = service.buildDeviceMessage();
				service.sendToHost(message);
				// Clearing the flag stops the sends only after this sleep ends.
				sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}
}
