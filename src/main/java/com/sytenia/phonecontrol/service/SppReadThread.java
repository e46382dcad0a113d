package com.sytenia.phonecontrol.service;

import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads host data from the SPP socket until connectionActive is cleared or a read fails, then
 * closes the stream.
 */
class SppReadThread extends Thread {

	final PhoneCtrlService service;

	SppReadThread(PhoneCtrlService ser) {
		service = ser;
	}

	public void run() {
		// Set before the socket check, so it stays true even when the thread returns at once.
		service.connectionActive = true;
		String msg;
		int cnt;
		byte[] buff = new byte[1024];
		InputStream ins = null;
		if (service.sppSocket == null) {
			return;
		}

		try {
			ins = service.sppSocket.getInputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
			// No stream to read: end as a failed read does before the handshake.
			return;
		}
		while (service.connectionActive) {
			try {
				cnt = ins.read(buff);
				if (cnt > 0) {
					// Only the cnt bytes this read filled; the rest of buff may hold older data.
					msg = new String(buff, 0, cnt);
					service.handleHostCommand(msg, cnt);
				}
				sleep(10);
			} catch (IOException e) {
				e.printStackTrace();
				// Message 2 is posted only during a handshake; the loop ends either way.
				if (service.handshakeStarted) {
					if (ins != null) {
						try {
							ins.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					Log.e("PhoneCtrlService",
							"spp read error!");
					Message msg1 = new Message();
					msg1.what = 2;
					service.messageHandler.sendMessage(msg1);
				}
				break;
			} catch (InterruptedException e) {
				e.printStackTrace();
				continue;
			}
		}
		if (ins != null) {
			try {
				ins.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
