/*
 * Opens an RFCOMM socket to the stored host address on a background thread. Once connected, it
 * starts the reader and link threads and sends the link command. If the connect fails with an I/O
 * error, it closes the connection and broadcasts a failure action.
 */
package com.sytenia.phonecontrol.service;

import android.content.Intent;
import android.util.Log;

import com.sytenia.phonecontrol.common.AppState;

import java.io.IOException;
import java.util.UUID;

class SppConnectThread extends Thread {

	final PhoneCtrlService service;

	SppConnectThread(PhoneCtrlService ser) {
		service = ser;
	}

	/**
	 * Clears the link and handshake flags first; does nothing when hostAddress is null or a socket
	 * exists, and always clears sppConnectThread.
	 */
	public void run() {
		service.hostLinked = false;
		service.handshakeStarted = false;
		String addr = AppState.hostAddress;
		if (addr != null) {
			service.hidDevice = service.bluetoothAdapter.getRemoteDevice(addr);
			if (service.sppSocket == null) {
				try {
					Log.d("PhoneCtrlService", "Start connect spp profile!");
					service.sppSocket = service.hidDevice
							.createRfcommSocketToServiceRecord(UUID
									.fromString("00001101-0000-1000-8000-00805F9B34FB"));
					// connect() blocks until the link is up or throws IOException, which leads to
					// the failure branch below.
					service.sppSocket.connect();
					sleep(2000);
					service.sppReadThread = new SppReadThread(service);
					service.sppReadThread.start();
					service.linkThread = new LinkThread(service);
					service.linkThread.start();
					String linkCmd = ">>APK,LINK,VADPLUS\n";
					// Sent after the reader thread has started, so a reply from the host has a
					// reader.
					service.sendToHost(linkCmd);
				} catch (IOException e) {
					Log.e("PhoneCtrlService", "Connect spp profile failed!");
					service.closeConnection();
					Intent it = new Intent();
					it.setAction("activity_spp_profile_connect_failed");
					service.sendBroadcast(it);
					e.printStackTrace();
				} catch (InterruptedException e) {
					// An interrupt during the pause leaves the socket open but starts neither
					// thread and sends no link command.
					e.printStackTrace();
				}
			}
		}
		service.sppConnectThread = null;
	}

}
