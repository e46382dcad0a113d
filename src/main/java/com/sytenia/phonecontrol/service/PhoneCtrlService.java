/*
 * A background service that links the phone to a host device over a Bluetooth SPP socket and the
 * HID input profile. It passes host state to the app through broadcasts and the shared AppState
 * fields. A start command with AppState.pendingHostConnect set launches SppConnectThread.
 * LinkThread repeats the link command until handleHostCommand sees the host's reply, which sets
 * hostLinked and starts PeriodicStatusThread. handleHostCommand parses text commands from the
 * host, updates AppState, broadcasts actions, and hands calibration results to ServiceHandler for
 * toasts. closeConnection resets the link; it runs on host disconnect, link failure, handler
 * messages 2 and 8, and onDestroy.
 */
package com.sytenia.phonecontrol.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.sytenia.phonecontrol.common.AppState;
import com.sytenia.phonecontrol.common.ToastHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PhoneCtrlService extends Service {
	// HID stuffs
	BluetoothAdapter bluetoothAdapter;

	/**
	 * The input device proxy, set and cleared by ProfileListener. connectHid does nothing while it
	 * is null.
	 */
	BluetoothInputDevice hidProfile;
	BluetoothDevice hidDevice;

	// SPP stuffs
	SppConnectThread sppConnectThread;
	SppReadThread sppReadThread;
	/**
	 * Started by handleHostCommand when the host's link reply first arrives after a reset.
	 * closeConnection drops it.
	 */
	private PeriodicStatusThread statusThread;
	LinkThread linkThread;

	/**
	 * The socket sendToHost writes to. closeConnection closes and nulls it, and commands are
	 * dropped from then on.
	 */
	BluetoothSocket sppSocket;

	// Wifi P2P stuffs
	WifiP2pManager p2pManager;

	private IntentFilter filter;	//action
	private StateChangeReceiver stateReceiver;
	/**
	 * ServiceHandler creates this on first use for the delayed HID broadcasts.
	 */
	Handler delayHandler;

	// Indicate number of tries while doing handshake protocol
	int linkAttempts;

	boolean connectionActive;

	// true if handshake protocol finished
	boolean hostLinked;

	// true once the periodic status thread has been started
	boolean handshakeStarted;

	/**
	 * Filled by loadWifiDisplayConstants through reflection. Both stay null when DisplayManager or
	 * its fields cannot be read.
	 */
	Object wifiDisplayAction, wifiDisplayStatusExtra;
	/**
	 * Refreshed from getRealScreenSize each time buildDeviceMessage runs.
	 */
	private String screenSize;

	ToastHelper toaster;
	private final String logTag = "PhoneCtrlService";

	/**
	 * ServiceHandler posts these two tasks on delayHandler with a one-second delay.
	 */
	Runnable hidConnectedTask = new HidConnectedTask(this);

	Runnable hidDisconnectedTask = new HidDisconnectedTask(this);

	/**
	 * Created during construction, so it handles messages on the main thread, where service
	 * instances are built. handleHostCommand posts calibration codes 4, 5 and 6 here.
	 */
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new ServiceHandler(this);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Every instance starts unlinked, with no socket, proxy or P2P manager. onCreate does the
	 * platform setup.
	 */
	public PhoneCtrlService() {
		// Init field variables...
		linkAttempts = 0;
		connectionActive = false;
		hostLinked = false;
		handshakeStarted = false;
		wifiDisplayAction = null;
		wifiDisplayStatusExtra = null;
		screenSize = null;
		delayHandler = null;
		sppSocket = null;
		hidDevice = null;
		hidProfile = null;
		p2pManager = null;
	}

	/**
	 * The P2P manager is obtained before the filter is built so its action is added only when the
	 * manager exists. Every action is added before registerReceiver. requestHidProfile comes last
	 * because it needs bluetoothAdapter, which is set just above it.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onCreate() {
		super.onCreate();

		// Create toaster
		toaster = new ToastHelper(getApplicationContext());

		// Wi-Fi P2P is only used on versions newer than ICE_CREAM_SANDWICH. On older ones
		// p2pManager stays null.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			p2pManager = (WifiP2pManager) getApplicationContext()
					.getSystemService(Context.WIFI_P2P_SERVICE);

			if (p2pManager != null) {
				p2pManager
						.initialize(getApplicationContext(), getMainLooper(), null);
			}
		}

		// Config and register for broadcast receiver
		stateReceiver = new StateChangeReceiver(this);
		filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);	//WIFI状态变化
		if (p2pManager != null) {
			filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);	//wifi直连
		}
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);	//蓝牙状态
		filter.addAction(BluetoothInputDevice.ACTION_CONNECTION_STATE_CHANGED);	//HID连接状态
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);	//连接bt
		filter.addAction("android.intent.action.HDMI_PLUGGED");	// 插入HDMI
		filter.addAction("service_coordinate_calib_request");//收到host校正座标请求
		filter.addAction("service_coordinate_calib_pos_send");//发送校正座标位置
		filter.addAction("service_coordinate_calib_recovery");//回复校正座标
		filter.addAction("service_coordinate_calib_cancel");//取消校正座标
		filter.addAction("service_connect_hid_profile");//连接HID profile
		
		filter.addAction("activity_send_miracast_mode");
		filter.addAction("activity_disconnect_miracast");

		// The Wi-Fi display action is a DisplayManager constant read by reflection. It is only
		// listened for when the flag is set and the lookup found it.
		if (AppState.wifiDisplayEnabled) {	
			loadWifiDisplayConstants();
			if (wifiDisplayAction != null) {
				filter.addAction(wifiDisplayAction.toString());
			}
		}
		registerReceiver(stateReceiver, filter);

		// Listen to bluetooth profile
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		requestHidProfile();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The link is torn down first, which may broadcast an orientation recovery. Then the
		// receiver stops and the HID proxy is released.
		closeConnection();

		if (delayHandler != null) {
			delayHandler = null;
		}

		unregisterReceiver(stateReceiver);
		bluetoothAdapter.closeProfileProxy(BluetoothInputDevice.INPUT_DEVICE, hidProfile);

	}

	// This service listener for bluetooth profile connection state
	private BluetoothProfile.ServiceListener profileListener = new ProfileListener(this);

	// Send command to host device
	void sendToHost(String command) {

		// Without a socket the command is silently dropped. Commands go out as raw bytes in the
		// platform default charset with no terminator added, so each caller ends its command with
		// a newline.
		if (sppSocket != null) {
			OutputStream os = null;
			try {
				os = sppSocket.getOutputStream();

				// A null command throws NullPointerException. It is not caught here and reaches
				// the caller.
				if (command == null)
					throw new NullPointerException("Message is null!");
				else {
					os.write(command.getBytes());
				}
			} catch (IOException e) {
				// After a write failure the stream is closed, but the socket field is left as it
				// is.
				if (os != null)
					try {
						os.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dispatches on the first marker found anywhere in the command, in the order below. A command
	 * holding two markers runs only the earlier branch. commandLength is used only for the device
	 * report's length check.
	 */
	final void handleHostCommand(String command, int commandLength) {

		if (command.indexOf(">>HOST,LINK,VADPLUS") != -1) {
			// hostLinked ends LinkThread's retry loop. The status thread starts only on the first
			// link reply after each closeConnection.
			hostLinked = true;
			AppState.linkActive = true;

			if (!handshakeStarted) {
				handshakeStarted = true;

				statusThread = new PeriodicStatusThread(this);
				statusThread.start();
			}
		} else if (command.indexOf(">>HOST,DISCONNECT_SPP") != -1) {
			closeConnection();
		} else if (command.indexOf(">>HOST,ORIENTATION") != -1) {
			// Each orientation command toggles orientationFlipped and broadcasts either a change
			// or a recovery. Before the handshake it is ignored.
			if (handshakeStarted) {
				if (!AppState.orientationFlipped) {
					AppState.orientationFlipped = true;
					Intent intent = new Intent();
					intent.setAction("activity_orientation_chg");
					sendBroadcast(intent);
				} else {
					AppState.orientationFlipped = false;
					Intent intent = new Intent();
					intent.setAction("activity_orientation_recovery");
					sendBroadcast(intent);
				}
			}
		} else if (command
				.indexOf(">>HOST,COORDINATE,CORRECT,START") != -1) {
			// 校正請求
			Intent intent = new Intent();
			intent.setAction("activity_coordinate_calib_start");
			sendBroadcast(intent);
		} else if (command
				.indexOf(">>HOST,COORDINATE,END") != -1) {
			// 結束校正
			Intent intent = new Intent();
			intent.setAction("activity_coordinate_calib_end");
			sendBroadcast(intent);
			// The end of calibration is acknowledged to the host, and message 5 shows a toast
			// through messageHandler.
			sendToHost(">>APK,COORDINATE,END\n");

			Message m = new Message();
			m.what = 5;
			messageHandler.sendMessage(m);
		} else if (command
				.indexOf(">>HOST,COORDINATE,INIT") != -1) {
			// 初始化校正
			Message m = new Message();
			m.what = 4;
			messageHandler.sendMessage(m);
		} else if (command
				.indexOf(">>HOST,COORDINATE,CANCEL") != -1) {
			// 取消校正
			Message m = new Message();
			m.what = 6;
			messageHandler.sendMessage(m);
		} else if (command.indexOf(">>HOST,DEVICE") != -1) {
			// Device information

			if (commandLength >= 20) {
				// Commands shorter than 20 characters are ignored. After the 13-character marker
				// come single comma-separated digits for mode, shadow flag and car mirroring flag.
				// For example, ">>HOST,DEVICE,2,1,0" gives mode 2 (MIRACAST), shadow on and car
				// mirroring off.
				boolean isCarMiraOn, isShadowOn;
				String modeInfo, carMiraInfo, hostInfo;

				// hostInfo is exactly the 19 characters that start at the marker, so positions 14,
				// 16 and 18 each hold one digit.
				hostInfo = command.substring(
						command.indexOf(">>HOST,DEVICE"),
						command.indexOf(">>HOST,DEVICE") + 19);

				// Parse mode info
				int mode = Integer.parseInt(hostInfo.substring(14, 15));
				// A non-digit at any of the three positions makes Integer.parseInt throw
				// NumberFormatException, which this method does not catch.
				if (mode == 1) {
					modeInfo = "HDMI";
				} else if (mode == 2) {
					modeInfo = "MIRACAST";
				} else {
					modeInfo = "OTHER";
				}

				// if flag = 1, shadow is on, if flag == 0, shadow is off
				int flag = Integer.parseInt(hostInfo.substring(16, 17));
				// Any flag other than 1 counts as shadow off.
				if (flag == 0) {
					isShadowOn = false;
				} else if (flag == 1) {
					isShadowOn = true;
				} else {
					isShadowOn = false;
				}

				// Only a change of the shadow state is stored. Turning shadow off broadcasts the
				// shadow-out action; turning it on broadcasts nothing.
				if (AppState.shadowActive != isShadowOn) {
					AppState.shadowActive = isShadowOn;
					if (!AppState.shadowActive) {
						Intent intent = new Intent();
						intent.setAction("activity_shdow_out");
						sendBroadcast(intent);
					}
				}

				carMiraInfo = hostInfo.substring(18);
				// Any value other than 1 counts as car mirroring off.
				if (Integer.parseInt(carMiraInfo) == 1) {
					isCarMiraOn = true;
				} else {
					isCarMiraOn = false;
				}
				Log.d(logTag, "*********HostInformMiraSts:"+isCarMiraOn+"****************");
				// If current mode is going to change, do more
				if (AppState.pendingHostConnect) {
					// A pending connect takes priority. The first device report after connecting
					// stores mode and mirroring without comparing them and reports success.
					AppState.pendingHostConnect = false;
					AppState.currentMode = modeInfo;

					AppState.miraOn = isCarMiraOn;
					Intent intent = new Intent();
					intent.setAction("activity_communicate_with_host_success");
					sendBroadcast(intent);
				} else if (modeInfo != AppState.currentMode) {
					Log.d(logTag, "ModeChangeTo:" + modeInfo);
					// A switch to OTHER also records lastModeCode 1 and sets otherModeFlag.
					if (modeInfo == "OTHER") {
						AppState.lastModeCode = 1;
						AppState.otherModeFlag = true;
					}
					AppState.currentMode = modeInfo;

					AppState.miraOn = isCarMiraOn;
					// When hidState is 3, the new mode is stored but no visibility change or
					// broadcast happens.
					if (AppState.hidState != 3) {
						// The host display is marked visible for HDMI and MIRACAST and hidden for
						// OTHER.
						if (AppState.currentMode == "OTHER") {
							AppState.hostDisplayVisible = false;
						} else {
							AppState.hostDisplayVisible = true;
						}
						Intent intent = new Intent();
						intent.setAction("activity_communicate_with_host_success");
						sendBroadcast(intent);
					}
				} else if (modeInfo == "MIRACAST") {

					// Same Miracast mode: acts only when the car flag changed. Becoming connected
					// hides the host display. Dropping broadcasts a disconnect if
					// miracastConnected.
					if (AppState.miraOn != isCarMiraOn) {
						AppState.miraOn = isCarMiraOn;

					if (AppState.miraOn) {
						Log.d(logTag, "CarMiraConnected");
						AppState.hostDisplayVisible = false;
						Intent intent = new Intent();
						intent.setAction("activity_two_way_connection_start");
						sendBroadcast(intent);
					} else
					{
						if(!AppState.miraOn && AppState.miracastConnected){
						Log.d(logTag, "MiraMode:CarMiraDisconnect");
							Intent intent = new Intent();
							intent.setAction("activity_carmira_disconnected");
							sendBroadcast(intent);
							AppState.carMiraDisconnectCode = 1;
}
					}
				}
				} else {
					// Same HDMI or OTHER mode: the flag is always stored. The disconnect broadcast
					// repeats on every such reply while the flag is off and miracastConnected is
					// set.
					AppState.miraOn = isCarMiraOn;
					if (!AppState.miraOn && AppState.miracastConnected) {
						Log.d(logTag, "OtherMode:CarMiraDisconnect");
						Intent intent = new Intent();
						intent.setAction("activity_carmira_disconnected");
						sendBroadcast(intent);
						AppState.carMiraDisconnectCode = 1;
					}
				}
			}
		}
	}

	// 為啟動service時做connect
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// At most one connect thread runs at a time. closeConnection clears sppConnectThread, which
		// lets a later start command reconnect.
		if (AppState.pendingHostConnect && (sppConnectThread == null)) {
			sppConnectThread = new SppConnectThread(this);
			sppConnectThread.start();
		}

		// The Service default asks the system to recreate the service after it is killed.
		return super.onStartCommand(intent, flags, startId);
	}

	// Setup HID profile
	private void requestHidProfile() {
		// Reads the INPUT_DEVICE profile constant by reflection and asks the adapter for a proxy;
		// the result arrives later in ProfileListener. profileListener is set by a field
		// initializer, so it exists before onCreate calls this. Reflection failures are only
		// logged and leave hidProfile null.
		try {
			Class<?> inputDeviceClass = Class
					.forName("android.bluetooth.BluetoothInputDevice");
			Field inputDeviceField = inputDeviceClass
					.getField("INPUT_DEVICE");
			Object inputDeviceProfile = inputDeviceField.get(null);

			bluetoothAdapter.getProfileProxy(this, profileListener,
					(Integer) inputDeviceProfile);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the second lookup fails, wifiDisplayAction is already set and wifiDisplayStatusExtra
	 * stays null.
	 */
	private void loadWifiDisplayConstants() {
		try {
			Class<?> displayManagerClass = Class
					.forName("android.hardware.display.DisplayManager");
			Field wifiDisplayField = displayManagerClass
					.getField("ACTION_WIFI_DISPLAY_STATUS_CHANGED");
			wifiDisplayAction = wifiDisplayField.get(null);

			Field wifiDisplayStatus = displayManagerClass
					.getField("EXTRA_WIFI_DISPLAY_STATUS");
			wifiDisplayStatusExtra = wifiDisplayStatus.get(null);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the device report for the host: the orientation letter H or V, the real width and
	 * height, then HDMI, car mirroring and shadow as 0 or 1. For example, in landscape at 1920 by
	 * 1080 with only HDMI plugged, the report is ">>APK,DEVICE,H,1920,1080,1,0,0" followed by a
	 * newline. If the screen size cannot be read, the text "null" takes its place.
	 */
	final String buildDeviceMessage() {
		int isHdmi, isCarMiraConnected, enableShadow;
		StringBuffer deviceInfo = new StringBuffer();

		screenSize = getRealScreenSize();
		deviceInfo.append(">>APK,DEVICE");

		if (AppState.hdmiPlugged)
			isHdmi = 1;
		else
			isHdmi = 0;

		if (AppState.miracastConnected)
			isCarMiraConnected = 1;
		else
			isCarMiraConnected = 0;

		if (AppState.shadowActive)
			enableShadow = 1;
		else
			enableShadow = 0;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			deviceInfo.append(",H," + screenSize + "," + isHdmi + ","
					+ isCarMiraConnected + "," + enableShadow + "\n");

		} else {
			deviceInfo.append(",V," + screenSize + "," + isHdmi + ","
					+ isCarMiraConnected + "," + enableShadow + "\n");
		}

		return deviceInfo.toString();
	}

	/**
	 * Any configuration change, rotation included, broadcasts the HDMI background action. Once the
	 * handshake has started, it also resends the device report so the host sees the new
	 * orientation and size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d(logTag, "onConfigurationChanged");
		Intent intent = new Intent();
		intent.setAction("activity_hdmi_background_chg");
		sendBroadcast(intent);
		if (handshakeStarted) {
			sendToHost(buildDeviceMessage());

		}

	}

	/**
	 * getRealMetrics is reached by reflection and gives the full display size, including system
	 * decorations, not just the app window. Any failure returns null.
	 */
	private String getRealScreenSize() {

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();

		try {
			Class<?> c = Class.forName("android.view.Display");
			Method method = c
					.getMethod("getRealMetrics", DisplayMetrics.class);
			method.invoke(display, displayMetrics);
			return String.valueOf(displayMetrics.widthPixels) + ","
					+ String.valueOf(displayMetrics.heightPixels);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Resets the link state and closes the SPP socket
	final void closeConnection() {
		Log.d(logTag, "CloseConnection");
		handshakeStarted = false;
		hostLinked = false;
		connectionActive = false;
		// The mode falls back to OTHER and shadow to off. A flipped orientation is restored with a
		// recovery broadcast before the socket is closed.
		AppState.currentMode = "OTHER";

		AppState.linkActive = false;
		AppState.deviceInfo = null;
		if (AppState.orientationFlipped) {
			AppState.orientationFlipped = false;
			Intent intent = new Intent();
			intent.setAction("activity_orientation_recovery");
			sendBroadcast(intent);
		}

		// Clearing sppConnectThread lets the next start command launch a new connect thread. The
		// thread objects are only dereferenced here, not interrupted.
		sppConnectThread = null;
		sppReadThread = null;
		linkThread = null;
		statusThread = null;
		AppState.shadowActive = false;

		try {
			// Close spp socket
			if (sppSocket != null) {
				// A failed close is logged and leaves sppSocket set.
				sppSocket.close();
				sppSocket = null;
			}

		} catch (IOException e) {
			Log.e(logTag, "Close spp profile error!");
			e.printStackTrace();
		}

	}

	/**
	 * Calls connect by reflection. A false result sets hidState to 2 and broadcasts the failure.
	 * Nothing happens while the profile proxy is null, and any exceptions are only logged.
	 */
	public void connectHid(BluetoothDevice device) {

		try {
			// General connect method
			Method connectMethod = Class
					.forName("android.bluetooth.BluetoothInputDevice")
					.getMethod("connect", BluetoothDevice.class);
			// The reflective connect runs only when the proxy exists. A true result triggers
			// nothing here.
			if ((hidProfile != null) && (false == (Boolean) connectMethod.invoke(hidProfile, device))) {
				AppState.hidState = 2;
				Intent intentHidProfileConnectFailed = new Intent();
				intentHidProfileConnectFailed
						.setAction("activity_hid_profile_connect_failed");

				this.sendBroadcast(intentHidProfileConnectFailed);
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

	}

}
