/*
 * Runs the phone's main projection screen. Lifecycle callbacks turn on Wi-Fi and Bluetooth, probe
 * wireless-display support and post a delayed status check. A chain of check methods reads the
 * shared AppState flags and either broadcasts a request or switches to one of the show*View
 * layouts. The chain goes from Wi-Fi and Bluetooth enabled, to a Bluetooth profile or saved bonded
 * device, to the SPP link, then to HDMI or Miracast mode and the HID profile. Each show method
 * stores its number in AppState.viewState, and restoreView, initView and onResume read it back to
 * rebuild the same screen. Touches on the overflow and disconnect buttons open the popup menu or a
 * confirmation dialog.
 */
package com.sytenia.phonecontrol.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplayStatus;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytenia.phonecontrol.R;
import com.sytenia.phonecontrol.common.ToastHelper;
import com.sytenia.phonecontrol.common.AppState;
import com.sytenia.phonecontrol.popup.PopupItem;
import com.sytenia.phonecontrol.popup.ItemPopupWindow;
import com.sytenia.phonecontrol.popup.ItemChoiceListener;
import com.sytenia.phonecontrol.service.PhoneCtrlService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Main screen of the projection client. It turns the shared AppState flags (view state, Bluetooth,
 * SPP, profile 4, Miracast) into one of several views and drives the connection checks through
 * broadcasts to the service.
 */
@TargetApi(Build.VERSION_CODES.O)
public class StartActivity extends Activity
implements View.OnTouchListener, ItemChoiceListener {

	/**
	 * Tag for every Log.d call in this activity.
	 */
	private final String logTag = "StartActivity";
	
	/**
	 * These widget references are rebound by initWidgets after every setContentView; the show
	 * methods change only their images and visibility.
	 */
	private ImageView connStatusView;
	private ImageView disconnStatusView;
	private ImageButton overflowButton;
	private ImageButton disconnButton;
	/**
	 * Assigned only inside showVersionDialog, from the dialog's own inflated layout rather than
	 * the activity layout.
	 */
	private TextView versionText;
	
	/**
	 * Dispatches on the touched view's id. Returning false leaves the event unconsumed, so the
	 * buttons' normal touch handling still runs after the background swap.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (v.getId()) {
			case R.id.client_overflow:
				handleOverflowTouch(v, event);
				break;
			case R.id.client_disconn_btn:
				handleDisconnectTouch(event);
				break;
			default:
				break;
		}
				
		return false;
	}
	
	/**
	 * Shows the pressed background on ACTION_DOWN and restores it on ACTION_UP, then opens
	 * popupMenu anchored to the button. popupMenu is whichever menu the last show method built, so
	 * its item count follows the current view.
	 */
	private void handleOverflowTouch(View v, MotionEvent event) {
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			overflowButton.setBackgroundResource(R.drawable.overflow_press);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			overflowButton.setBackgroundResource(R.drawable.overflow_normal);
			popupMenu.showAnchoredTo(v);
		}
	}
	
	/**
	 * On release, builds a confirmation dialog in code: a centred 24-size TextView with 10-pixel
	 * padding, a negative button wired to NoOpClickListener and a positive button wired to
	 * ConfirmClickListener. Only the button listeners decide what happens next; this method just
	 * shows the dialog.
	 */
	private void handleDisconnectTouch(MotionEvent event) {
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			disconnButton.setBackgroundResource(R.drawable.btn_ensure_f);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			disconnButton.setBackgroundResource(R.drawable.btn_ensure_n);
			TextView msg = new TextView(this);
			msg.setText("如果要斷開手機連線投影\n\n請按確定");
			msg.setPadding(10, 10, 10, 10);
			msg.setGravity(Gravity.CENTER);
			msg.setTextSize(24);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(msg);
			builder.setNegativeButton("取消", new NoOpClickListener(this));
			builder.setPositiveButton("確定", new ConfirmClickListener(this));
			builder.show();
		}
	}
	
	/**
	 * The index is the item's position in popupMenu. Index 0 is the about item that every
	 * menu-building show method adds first. Indices 1 and 2 exist only in the three-item menus
	 * built by showConnectedView and showHdmiConnectedView.
	 */
	@Override
	public void onItemChosen(PopupItem item, int index) {		
		switch (index) {
			case 0:
				showVersionDialog();
				break;
			case 1:
				startCoordinateCalib();
				break;
			case 2:
				recoverCoordinateCalib();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Works only while AppState.shadowActive is set. It raises calibRequested, opens
	 * CoordinateCalibActivity and finishes this activity. Without shadowActive a long toast is
	 * shown and nothing else changes.
	 */
	private void startCoordinateCalib() {
		
		if (AppState.shadowActive == true) {
			AppState.calibRequested = true;
			Intent intent = new Intent();
			intent.setClass(this, CoordinateCalibActivity.class);
			startActivity(intent);
			finish();
		} else {
			toaster.show("不在雙向投影中\n無法校正座標", Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Also gated on shadowActive, but unlike startCoordinateCalib it gives no feedback when the
	 * flag is off; it only broadcasts the recovery action.
	 */
	private void recoverCoordinateCalib() {
		
		if (AppState.shadowActive == true) {
			Intent intent = new Intent();
			intent.setAction("service_coordinate_calib_recovery");
			sendBroadcast(intent);
		}
	}
		
	/**
	 * Filled through reflection in checkWifiDisplaySupport; displayManager is the system service
	 * it is read from.
	 */
	private WifiDisplayStatus wifiDisplayStatus;
	private DisplayManager displayManager;
	
	/**
	 * Raw list of HashMaps, each holding only a "dev_address" entry. selectBondedDevice rebuilds
	 * it on every call.
	 */
	private ArrayList bondedDeviceList;
	private BluetoothAdapter bluetoothAdapter;
	private IntentFilter receiverFilter;
	private StartActivityReceiver stateReceiver;
	/**
	 * Package-visible and created in onCreate. Toasts in the check methods depend on onCreate
	 * having run.
	 */
	ToastHelper toaster;
	/**
	 * Created lazily in the first onResume and reused after that. It posts statusChecker on the
	 * main thread.
	 */
	private Handler handler;
	/**
	 * Replaced by each show method that builds a menu, so the overflow button always opens the
	 * menu of the view last shown.
	 */
	private ItemPopupWindow popupMenu;
	
	/**
	 * Private "PhoneCtrlDb" preferences read for LAST_CONN_ADDR and IS_FIRST_USE. One editor,
	 * created in onCreate, is reused and written with commit().
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	/**
	 * queryProfileState both returns a connected profile id (or -1) and sets isBtProfileConnected,
	 * so it must run before the branch below reads that flag. With a profile connected, a proxy
	 * for that profile is requested and ProfileServiceListener gets the result. Otherwise the
	 * saved host address is looked for among the bonded devices.
	 */
	@SuppressLint("NewApi")
	private void checkBtConnStatus() {
		Log.d(logTag, "ChkBtConnSts");

		int stateProfileConnected = queryProfileState();
		
		if (AppState.isBtProfileConnected == true) {
			bluetoothAdapter.getProfileProxy(this, new ProfileServiceListener(this), stateProfileConnected);
		} else {
			// Defaults to an empty string when no host has been saved yet. checkHidConnStatus
			// writes this key once hidState reaches 4.
			String lastConnectAddress = prefs.getString("LAST_CONN_ADDR", "");
			if (lastConnectAddress != null && lastConnectAddress != "") {
				selectBondedDevice(lastConnectAddress);
			} else {
				showBtDisconnectedView();
			}
		}		
	}
	
	/**
	 * registerStateReceiver also listens for this action, so this activity's own StartActivityReceiver
	 * receives it as well.
	 */
	private void notifyHostConnectSuccess() {
		Intent intent = new Intent();
		intent.setAction("activity_communicate_with_host_success");
		sendBroadcast(intent);
	}
	
	/**
	 * Without an active SPP link it starts the service to connect. With a link already active it
	 * sends the same success broadcast a fresh connection would lead to, so both cases continue
	 * down one path.
	 */
	final void checkSppConnection() {
		Log.d(logTag, "CheckSppConn");
		if (AppState.linkActive == false) {
			connectSpp();
		} else {
			notifyHostConnectSuccess();
		}
	}
	
	/**
	 * hidState is set to 3 before broadcasting. queryProfileState then keeps the pending value
	 * instead of resetting it to 2, so a later check does not send a second request.
	 */
	private void requestHidProfileConnect() {
		AppState.hidState = 3;
		Intent intent = new Intent();
		intent.setAction("service_connect_hid_profile");
		sendBroadcast(intent);
	}
	
	/**
	 * Launches the wireless-display settings screen whose action loadWifiDisplaySettingsAction
	 * stored in strDirectWlanApi. isDirectWlanOpened records the launch so the Miracast checks do
	 * not reopen it, and onResume clears it again. An action no activity can handle is reported as
	 * unsupported. If startActivity throws, the permission path in checkWlanListPermission is
	 * tried.
	 */
	final void openDirectWlan() {
		if (AppState.strDirectWlanApi != null) {
			Intent intent = new Intent(AppState.strDirectWlanApi);
			// NEW_TASK puts the settings screen in its own task; SINGLE_TOP reuses it if it is
			// already on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP 
						  | Intent.FLAG_ACTIVITY_NEW_TASK);
			if (intent.resolveActivity(getPackageManager()) != null) {
				Log.d(logTag, "OpenDirectWlanActivity: jump ok");
				try {
					startActivity(intent);
					AppState.isDirectWlanOpened = true;
				} catch (Exception e) {
					e.printStackTrace();
					checkWlanListPermission();
				}	
			} else {
				Log.d(logTag, "OpenDirectWlanActivity: jump ng");
				AppState.isDirectWlanOpened = false;
				toaster.show("手機不支援", Toast.LENGTH_LONG);
			}
		} else {
			Log.d(logTag, "AppState.strDirectWlanApi == null");
			AppState.isDirectWlanOpened = false;
		}
	}
	
	/**
	 * Requests the cast-service permission at most once at a time, guarded by
	 * isPermissionRequesting, with request code 1023 matched in onRequestPermissionsResult. If the
	 * permission is already granted and the launch still failed, strDirectWlanApi is cleared so
	 * openDirectWlan stops trying, and the phone is reported as unsupported until onStart reloads
	 * the action.
	 */
	public void checkWlanListPermission() {
		Log.d(logTag, "checkWlanListPermission:ALLSHARE_CAST_SERVICE");
		
		if (ContextCompat
				.checkSelfPermission(this, 
									 "com.android.setting.permission.ALLSHARE_CAST_SERVICE")
				!= PackageManager.PERMISSION_GRANTED) {
			
			if (AppState.isPermissionRequesting != true) {
				Log.d(logTag, "Request ALLSHARE_CAST_SERVICE Permission");
				ActivityCompat
				.requestPermissions(this, 
									new String[]{"com.android.setting.permission.ALLSHARE_CAST_SERVICE"}, 
									1023);  
				AppState.isPermissionRequesting = true;
			}
				
        } else {
        	AppState.strDirectWlanApi = null;
			AppState.isDirectWlanOpened = false;
			toaster.show("手機不支援", Toast.LENGTH_LONG);
        }
	}
	
	/**
	 * Broadcasts the Miracast-mode request and clears reconnectNeeded. The next pass through
	 * checkCarMiraConnStatus or checkPhoneMiraConnStatus therefore does not send it again unless
	 * the flag is raised once more.
	 */
	private void requestMcuMiracast() {
		Log.d(logTag, "RequestMcuChgToMiracast");
		Intent intent = new Intent();
		intent.setAction("activity_send_miracast_mode");
		sendBroadcast(intent);
		AppState.reconnectNeeded = false;
	}
	
	final void requestMcuDisconnectMiracast() {
		Log.d(logTag, "RequestMcuDisconnectMiracast");
		Intent intent = new Intent();
		intent.setAction("activity_disconnect_miracast");
		sendBroadcast(intent);
	}
	
	/**
	 * HDMI mode goes straight to the HID check. Every other mode must pass the Miracast support
	 * and connection checks first.
	 */
	final void checkHdmiMode() {
		Log.d(logTag, "ChkHdmiMode");
		if (AppState.currentMode == "HDMI") {
			checkHidConnStatus();
		} else {
			checkMiraSupport();		// if MIRACAST mode or OTHER mode
		}
	}
	
	/**
	 * hidState 4 means the HID profile is connected. The host address is then saved so
	 * selectBondedDevice can find it next time. HDMI mode shows its view; other modes request
	 * Miracast and show the connected view only when miraOn and miracastConnected both hold.
	 * hidState 2 sends a connect request. Any other value, such as the pending 3, does nothing.
	 */
	private void checkHidConnStatus() {
		Log.d(logTag, "ChkHidConnSts");
		if (AppState.hidState == 4) {
			prefsEditor.putString("LAST_CONN_ADDR", AppState.hostAddress);
			prefsEditor.commit();
			if (AppState.currentMode == "HDMI") {
				showHdmiConnectedView();
			} else {
				requestMcuMiracast();
				if ((AppState.miraOn == true) && (AppState.miracastConnected == true)) {
					showConnectedView();
				}
			}
		} else if (AppState.hidState == 2) {
			requestHidProfileConnect();
		}
	}
	
	/**
	 * Reached only after the phone reports Miracast connected. In MIRACAST mode it goes on to the
	 * HID check. Otherwise stopModeState acts once: 1 (set when the OTHER-mode flag was raised)
	 * shows the stop view, 0 re-requests Miracast, and both then become 255 so later checks skip
	 * this step.
	 */
	private void checkMiraMode() {
		Log.d(logTag, "ChkMiraMode");
		if (AppState.currentMode == "MIRACAST") {
			checkHidConnStatus();
		} else {
			if (AppState.stopModeState == 1) {
				showConnStopView();
				AppState.stopModeState = 255;
			} else if (AppState.stopModeState == 0) {
				requestMcuMiracast();
				AppState.stopModeState = 255;
			}
		}
	}
	
	/**
	 * miraOn set means the car side is up, so the phone side is checked next. Otherwise, and only
	 * while visible and before the settings screen has been opened, it opens settings. The
	 * exception is viewState 11 or 6, which redraws the disconnecting view instead; for example,
	 * viewState 11 becomes 6 here. A raised reconnectNeeded also resends the Miracast request.
	 */
	private void checkCarMiraConnStatus() {
		Log.d(logTag, "ChkCarMiraConnSts");
		if (AppState.miraOn == true) {
			checkPhoneMiraConnStatus();
		} else {
			if ((AppState.isDirectWlanOpened == false) && (AppState.isActivityVisible == true)) {
				if ((AppState.viewState != 11) && (AppState.viewState != 6)) {
					openDirectWlan();
				} else {
					showDisconnectingView();
				}
				if (AppState.reconnectNeeded == true) {
					requestMcuMiracast();
				}
			}
		}
	}
	
	/**
	 * A connected phone moves on to checkMiraMode. Otherwise it opens the settings screen under
	 * the same visibility and already-opened guards as checkCarMiraConnStatus, but with no
	 * viewState exception.
	 */
	private void checkPhoneMiraConnStatus() {
		Log.d(logTag, "ChkPhoneMiraConnSts");
		if (AppState.miracastConnected == true) {
			checkMiraMode();
		} else {
			if ((AppState.isDirectWlanOpened == false) && (AppState.isActivityVisible == true)) {
				openDirectWlan();
				if (AppState.reconnectNeeded == true) {
					requestMcuMiracast();
				}
			}
		}
	}
	
	/**
	 * wifiDisplayEnabled comes from checkWifiDisplaySupport in onStart. When it is false,
	 * showNullState leaves both the screen and viewState as they are.
	 */
	private void checkMiraSupport() {
		Log.d(logTag, "ChkMiraSuppSts");
		if (AppState.wifiDisplayEnabled == true) {
			checkCarMiraConnStatus();
		} else {
			showNullState();
		}
	}
	
	/**
	 * Checks A2DP, then HEADSET, then HID_HOST, and a later connected profile overwrites an
	 * earlier one, so HID takes precedence over headset, and headset over A2DP. Example: A2DP and
	 * HEADSET connected with HID not connected returns HEADSET, and hidState becomes 2 unless it
	 * was 3.
	 */
	@SuppressLint("NewApi")
	private int queryProfileState() {
		int bluetoothProfile = -1;
		
		int a2dpState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
		int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
		int hidState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HID_HOST);
		
		if (a2dpState == BluetoothProfile.STATE_CONNECTED) {
			bluetoothProfile = BluetoothProfile.A2DP;
		}
		if (headsetState == BluetoothProfile.STATE_CONNECTED) {
			bluetoothProfile = BluetoothProfile.HEADSET;
		}
		// A hidState of 3 marks a connect request sent by requestHidProfileConnect. It is
		// kept until the HID profile connects, so a pending request is not reset to 2 and asked
		// for again.
		if (hidState == BluetoothProfile.STATE_CONNECTED) {
			AppState.hidState = 4;
			bluetoothProfile = BluetoothProfile.HID_HOST;
		} else {
			if (AppState.hidState != 3) {
				AppState.hidState = 2;
			}
		}
		
		if (bluetoothProfile != -1) {
			AppState.isBtProfileConnected = true;
		} else {
			AppState.isBtProfileConnected = false;
		}
		return bluetoothProfile;
	}
	
	/**
	 * Picks the saved address out of the bonded devices and records it as hostAddress
	 * before going on to SPP. An empty bonded set shows the disconnected view.
	 */
	private void selectBondedDevice(String lastConnectAddress) {
    	// The list starts empty on each call, so the address check inside the loop compares only
    	// against devices added earlier in this same scan.
    	bondedDeviceList = new ArrayList();
    	Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
      
    	if (pairedDevices.size() > 0) {
	      	boolean isLastConnectedDeviceExists = false;
	      	for (BluetoothDevice device : pairedDevices) {
	      		Iterator bondedDeviceIterator = bondedDeviceList.iterator();
	      		while (bondedDeviceIterator.hasNext()) {
	      			HashMap record = (HashMap) bondedDeviceIterator.next();
	      			if (device.getAddress().equals(record.get("dev_address"))) {
	      				return;		// an address already listed ends the scan
	      			}
	      		}
	      		HashMap<String, Object> map = new HashMap<String, Object>();
	      		// Only wearable-headset and hands-free device classes are listed and matched. A
	      		// bonded device of another class is skipped even when its address equals the saved
	      		// one, which then leads to the disconnected view.
	      		int deviceClass = device.getBluetoothClass().getDeviceClass();
	      		switch (deviceClass) {
	      			case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
	      			case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
	      				map.put("dev_address", device.getAddress());	
	      				bondedDeviceList.add(map);
	      				if (lastConnectAddress.equals(device.getAddress())) {
	      					isLastConnectedDeviceExists = true;
	      					AppState.hostAddress = lastConnectAddress;
	      				}
	      				break;
	      			default:
	      				break;	
	      		}
	      	}
	      	// hostAddress has been set only when a match was found, so checkSppConnection runs
	      	// with the saved host in AppState.
	      	if (isLastConnectedDeviceExists == true) {
	      		checkSppConnection();		//Bluetooth connected ok. To connect Spp.	
	      	} else {
	      		showBtDisconnectedView();
	      	}
    	} else {	//List is empty
    		showBtDisconnectedView();
    	}
	}

	/**
	 * Clears the pending connect, the link flag and the host address together. A later
	 * checkSppConnection then starts a fresh connect, and hostAddress must be set again by
	 * selectBondedDevice.
	 */
	final void handleSppCommFail() {
		Log.d(logTag, "SppCommFail");
		AppState.pendingHostConnect = false;
		AppState.linkActive = false;
		AppState.hostAddress = null;
		showConnectFailView();
	}	
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so these broadcasts also arrive while
	 * the activity is stopped. The success action is also sent by notifyHostConnectSuccess in this
	 * class.
	 */
	private void registerStateReceiver() {
		stateReceiver = new StartActivityReceiver(this);
		receiverFilter = new IntentFilter();
		
		receiverFilter.addAction("activity_two_way_connection_start");
		receiverFilter.addAction("activity_spp_profile_connect_failed");
		receiverFilter.addAction("activity_communicate_with_host_failed");
		receiverFilter.addAction("activity_communicate_with_host_success");
		receiverFilter.addAction("activity_communicate_with_host_error");
		receiverFilter.addAction("activity_hid_profile_connected");
		receiverFilter.addAction("activity_hid_profile_connect_failed");
		receiverFilter.addAction("activity_bt_disconnected");
		receiverFilter.addAction("activity_bt_closed");
		receiverFilter.addAction("activity_wifi_closed");
		receiverFilter.addAction("activity_mira_disconnected");
		receiverFilter.addAction("activity_carmira_disconnected");
		receiverFilter.addAction("activity_hdmi_background_chg");
		receiverFilter.addAction("activity_orientation_chg");
		receiverFilter.addAction("activity_orientation_recovery");

		registerReceiver(stateReceiver, receiverFilter);
	}
	
	/**
	 * Posted 700 ms after each onResume; onPause removes a run that has not started yet.
	 */
	private Runnable statusChecker = new FirstUseCheckTask(this);
	
	/**
	 * The version name is shown by showVersionDialog. If the package lookup fails, the fixed
	 * fallback string is used instead.
	 */
	private void loadVersionName() {
		PackageManager pm = getPackageManager();
		String pkgName = getPackageName();
		
		try {
	        PackageInfo pinfo = pm.getPackageInfo(pkgName, 0);
	        AppState.versionName = pinfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	        AppState.versionName = "18.0.1025";
	    }
	}
	
	/**
	 * Asks for Wi-Fi and then sets wifiEnabled right away, without waiting for the radio to report
	 * on. startTwoWayConnection reads this flag.
	 */
	private void enableWifi() {
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);//取得WifiManager
		
		if (wm.isWifiEnabled() == false) {	//若wifi沒有開啟，則開啟之
			wm.setWifiEnabled(true);		//將wifi打開
		}
		AppState.wifiEnabled = true;
	}

	/**
	 * Like enableWifi, btEnabled is set without waiting for the adapter to finish turning on.
	 */
	private void enableBluetooth() {
		if (bluetoothAdapter == null) {
			toaster.show("藍牙不支援", Toast.LENGTH_LONG);
		} else {
			// A null adapter leaves btEnabled unchanged and only shows the toast.
			if (bluetoothAdapter.isEnabled() == false) {
				bluetoothAdapter.enable();
			}
			AppState.btEnabled = true;
		}
	}
	
	/**
	 * getWifiDisplayStatus is reached through reflection rather than a direct call. Below API 17
	 * both wireless-display flags are cleared. With support present, miracastConnected is true
	 * when the active display is connected or when p2pConnected is already set. Example: display
	 * not connected but p2pConnected true gives miracastConnected true.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void checkWifiDisplaySupport() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			toaster.show("該手機無法使用無線投影", Toast.LENGTH_LONG);
			AppState.wifiDisplayEnabled = false;
			AppState.miracastConnected = false;
		} else {
			displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
			Class c;
			try {
				c = Class.forName("android.hardware.display.DisplayManager");
				Method m = c.getMethod("getWifiDisplayStatus");
				wifiDisplayStatus = (WifiDisplayStatus) m.invoke(displayManager);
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
		
			// A failed lookup leaves the status null, which counts as no support.
			int featureState = wifiDisplayStatus == null ? WifiDisplayStatus.FEATURE_STATE_UNAVAILABLE
					: wifiDisplayStatus.getFeatureState();
			if (featureState == WifiDisplayStatus.FEATURE_STATE_UNAVAILABLE) {	//No support
				toaster.show("本設備不支援無線投影", Toast.LENGTH_LONG);
				AppState.wifiDisplayEnabled = false;
				AppState.miracastConnected = false;
			} else {
				AppState.wifiDisplayEnabled = true;			//support		
				int displayState = wifiDisplayStatus.getActiveDisplayState();
				boolean isToMirror = AppState.p2pConnected;
				if (displayState == WifiDisplayStatus.DISPLAY_STATE_CONNECTED) {						
					AppState.miracastConnected = true;		//connected	
				} else {
					if (isToMirror == true) {
						AppState.miracastConnected = true;	//connected	
					} else {
						AppState.miracastConnected = false;	
					}
				}
			}
		}
	}

	/**
	 * Holds the Settings action constant read by reflection; only its string form is used after
	 * that.
	 */
	private Object settingsAction;
	
	/**
	 * Prefers ACTION_WIFI_DISPLAY_SETTINGS and falls back to ACTION_CAST_SETTINGS only when the
	 * first field does not exist; when neither exists, strDirectWlanApi is set to null. It runs on
	 * every onStart, so a value cleared by checkWlanListPermission comes back then.
	 */
	private void loadWifiDisplaySettingsAction() {
		Class secClass = null;					
		try {
			secClass = Class.forName("android.provider.Settings");					
			settingsAction = secClass.getField("ACTION_WIFI_DISPLAY_SETTINGS").get(null);
			if (settingsAction != null) {
				AppState.strDirectWlanApi = settingsAction.toString();						
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			try {
				settingsAction = secClass.getField("ACTION_CAST_SETTINGS").get(null);
				if (settingsAction != null) {
					AppState.strDirectWlanApi = settingsAction.toString();
				}
			} catch (NoSuchFieldException e1) {
				e1.printStackTrace();					
				AppState.strDirectWlanApi = null;
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Chooses the first step from the two radio flags. Both on goes to checkBtConnStatus. Wi-Fi on
	 * with Bluetooth off shows view 3. Wi-Fi off with Bluetooth on shows view 2. Both off shows
	 * view 4.
	 */
	final void startTwoWayConnection() {
		Log.d(logTag, "StartTwoWayConn");
		if (AppState.wifiEnabled == true) {
			if (AppState.btEnabled == true) {
				checkBtConnStatus();
			} else {
				showBtDisconnectedView();	
			}
		} else {
			if (AppState.btEnabled == true) {
				showWifiClosedNote();
			} else {
				showWifiBtDisconnectedView();
			}
		}
	}	
	
	/**
	 * Inflates its own dialog layout each time, so versionText points into the most recent dialog.
	 */
	private void showVersionDialog() {
        View dialogview = LayoutInflater.from(this).inflate(R.layout.ver_dialog, null);
        versionText = (TextView)(dialogview.findViewById(R.id.ver_name));		
        String verName = AppState.versionName;
        versionText.setText("版本 ：Ver" + verName);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(dialogview);
        dialog.show();
	}
	
	/**
	 * pendingHostConnect marks the connect as in progress; handleSppCommFail clears it again on
	 * failure.
	 */
	private void connectSpp() {
		Log.d(logTag, "ConnectSpp");
		AppState.pendingHostConnect = true;
		// AppState.serviceIntent is the intent stored in onCreate, so this restarts the same
		// PhoneCtrlService.
		startService(AppState.serviceIntent);
	}

	/**
	 * Re-inflates the layout, rebinds the widgets and redraws from viewState, so the portrait or
	 * landscape drawables match the current configuration. viewState 1 to 11 each call their show
	 * method; any other value leaves the freshly inflated layout. It then applies the same
	 * OTHER-mode stop handling as onStart and resets startSource to 255.
	 */
	final void initView() {
		Log.d(logTag, "ViewSet");
		setContentView(R.layout.activity_main);
		initWidgets();
		switch (AppState.viewState) {
			case 1:
				showBlankView();
				break;
			case 2:
				showWifiClosedNote();
				break;
			case 3:
				showBtDisconnectedView();
				break;
			case 4:
				showWifiBtDisconnectedView();
				break;
			case 5:
				showConnectFailView();
				break;
			case 6:
				showDisconnectingView();
				break;
			case 7:
				showDisconnectedView();
				break;
			case 8:
				showConnectedView();
				break;
			case 9:
				showHdmiConnectedView();
				break;
			case 10:
				showNullState();
				break;
			case 11:
				showConnStopView();
				break;
			default: break;		    
		}
		if (AppState.otherModeFlag == true && AppState.currentMode == "OTHER") {
			AppState.stopModeState = 1;
			AppState.otherModeFlag = false;
		}
		AppState.startSource = 255;
	}

	/**
	 * Stored in AppState as well, so connectSpp can restart the same service.
	 */
	private Intent serviceIntent;
	
	@SuppressLint("CommitPrefEdits")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(logTag, "onCreate");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
		
		// Preferences must be loaded before the first-use check below reads IS_FIRST_USE.
		prefs = getSharedPreferences("PhoneCtrlDb", MODE_PRIVATE);		
		prefsEditor = prefs.edit();
		
		// On first use in non-portrait, a sensor-portrait overlay is added; onStart removes it once
		// IS_FIRST_USE is false.
		if (prefs.getBoolean("IS_FIRST_USE", true) == true) {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				showOverlay(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);			
				AppState.isOverlayShown = true;
			}
		}
				
		// initWidgets must run before restoreView, because every show method that draws a view
		// reads the widget fields.
		setContentView(R.layout.activity_main);
		initWidgets();
		restoreView();
		registerStateReceiver();
		// getDefaultAdapter returns null on devices without Bluetooth; enableBluetooth checks for
		// that case.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		toaster = new ToastHelper(this);
		//If this is the first activity that the service uses,
		//then the service will automatically call onCreate method and onStartCommand method.
		serviceIntent = new Intent();
		serviceIntent.setClass(this, PhoneCtrlService.class);
		startService(serviceIntent);
		AppState.serviceIntent = serviceIntent;
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(logTag, "onDestroy");
		
		if (stateReceiver != null) {
			unregisterReceiver(stateReceiver);
		}
	}	

	/**
	 * Back opens the home screen instead of finishing. The activity stays alive with its receiver
	 * registered, and onStop marks it invisible.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean overriden = false; 

		// keyCode:KEYCODE_BACK 4
		if ((keyCode == KeyEvent.KEYCODE_BACK)){
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(homeIntent);
			overriden = true;
			
		}else {
			overriden = super.onKeyDown(keyCode, event);
		}

		return overriden;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(logTag, "onPause");
		// The handler is null until the first onResume, so this check covers a pause that happens
		// before any resume.
		if (handler != null) {
			handler.removeCallbacks(statusChecker);
		}
	}
	
	/**
	 * Code 1023 matches checkWlanListPermission. The guard is cleared in both outcomes. A grant
	 * retries openDirectWlan; an empty or denied result only shows a toast. Other request codes
	 * are ignored.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
		Log.d(logTag, "onRequestPermissionsResult");

		switch (requestCode) {
			case 1023: {	// ALLSHARE_CAST_SERVICE permission request
				AppState.isPermissionRequesting = false;
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					openDirectWlan();
					
				} else {
					toaster.show("由於未授予權限，無法進入WlanList畫面", Toast.LENGTH_LONG);
				}
				return;
			}
		}
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		Log.d(logTag, "onResume");
		// Returning here means any settings screen has been left, so the Miracast checks may open
		// it again.
		AppState.isDirectWlanOpened = false;
				
		// Views are restored only on the first resume after onStop. Without an SPP link the view
		// is blank. With a link, view 9 or 8 is kept only if HID is connected and the mode
		// matches, views 6, 7 and 11 are kept either way, and anything else goes blank. Example:
		// link active, hidState 2, viewState 8 gives the blank view.
		if(AppState.isActivityVisible == false) {
			AppState.isActivityVisible = true;
			
			if (AppState.resumeFlag == true) {
				AppState.resumeFlag = false;
			}		
			
			if (AppState.linkActive == true) {		//The Spp is connected	
				if (AppState.hidState == 4) { //The Hid profile is connected
					if (AppState.currentMode == "HDMI" && AppState.viewState == 9) {
					    showHdmiConnectedView();
					} else if (AppState.currentMode == "MIRACAST" && AppState.viewState == 8) {
						showConnectedView();
					} else if (AppState.viewState == 6) {
						showDisconnectingView();
					} else if (AppState.viewState == 7) {
						showDisconnectedView();
					} else if (AppState.viewState == 11) {
						showConnStopView();
					} else {
						showBlankView();
					}
				} else {
					if (AppState.viewState == 6) {
						showDisconnectingView();
					} else if (AppState.viewState == 7) {
						showDisconnectedView();
					} else if (AppState.viewState == 11) {
						showConnStopView();
					} else {
						showBlankView();
					}
				}
			}	else {
				showBlankView();
			}
		}
		
		if (handler == null) {
			handler = new Handler();
		}
		// Each resume schedules a new check 700 ms later, after the view chosen above is drawn.
		handler.postDelayed(statusChecker, 700L);
	}	
	
	/**
	 * Same number-to-view mapping as initView, except that any unlisted value, 1 included, draws
	 * the blank view.
	 */
	private void restoreView() {
	
		if(AppState.viewState == 2) {
			showWifiClosedNote();
		} else if(AppState.viewState == 3) {
			showBtDisconnectedView();
		} else if(AppState.viewState == 4) {
			showWifiBtDisconnectedView();
		} else if(AppState.viewState == 5) {
			showConnectFailView();
		} else if(AppState.viewState == 6) {
			showDisconnectingView();
		} else if(AppState.viewState == 7) {
			showDisconnectedView();
		} else if(AppState.viewState == 8) {
			showConnectedView();
		} else if(AppState.viewState == 9) {
			showHdmiConnectedView();
		} else if(AppState.viewState == 10) {
			showNullState();
		} else if(AppState.viewState == 11) {	
			showConnStopView();
		} else {
			showBlankView();
		}

	}
	
	/**
	 * Once IS_FIRST_USE is false, the first-use overlay is removed. It then refreshes version,
	 * display support, settings action, Wi-Fi and Bluetooth, in that order. stopModeState becomes
	 * 1 when the OTHER-mode flag is set and 0 otherwise; checkMiraMode consumes it. Clearing
	 * isPermissionRequesting lets each start request the permission again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(logTag, "onStart");
		if (prefs.getBoolean("IS_FIRST_USE", true) == false) {
			if (AppState.isOverlayShown == true) {
				AppState.isOverlayShown = false;
				removeOverlay();								
			}
		}
		loadVersionName();
		checkWifiDisplaySupport();
		loadWifiDisplaySettingsAction();
		enableWifi();
		enableBluetooth();
		if (AppState.otherModeFlag == true && AppState.currentMode == "OTHER") {
			AppState.stopModeState = 1;
			AppState.otherModeFlag = false;
		} else {
			AppState.stopModeState = 0;
		}
		AppState.startSource = 255;
		AppState.isPermissionRequesting = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(logTag, "onStop");
		// With this false, onResume redraws the view, and the Miracast checks do not open the
		// settings screen while the activity is hidden.
		AppState.isActivityVisible = false;
	}
	
	/**
	 * Must follow every setContentView, because the new layout creates new widget instances and
	 * touch listeners must be attached to them.
	 */
	private void initWidgets() {
		Log.d(logTag, "InitWidget");
		overflowButton = (ImageButton)findViewById(R.id.client_overflow);
        connStatusView = (ImageView)findViewById(R.id.client_conn_sts);

        disconnButton = (ImageButton)findViewById(R.id.client_disconn_btn);
        disconnStatusView = (ImageView)findViewById(R.id.client_disconn_sts);
        
        overflowButton.setOnTouchListener(this);
        disconnButton.setOnTouchListener(this);
	}
	
	/**
	 * The overlay view and window manager live in AppState, so they outlive this activity
	 * instance. Only the view reference is cleared here.
	 */
	private void removeOverlay() {			
		if (AppState.windowManager != null && AppState.overlayView != null){
						
			AppState.windowManager.removeView(AppState.overlayView);
			AppState.overlayView = null;
		}
	}
	
	/**
	 * On API 23 and above without overlay permission, it opens the permission screen with request
	 * code 10 and returns without adding anything. Otherwise it adds the overlay once and updates
	 * its layout on later calls. The layout params are built with the requested orientation, using
	 * PhoneOverlayParams on API 26 and above and SystemAlertOverlayParams below that.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	final void showOverlay(int screenOrientation)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!Settings.canDrawOverlays(this)) {
				
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 
		                Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, 10);
				
				return;	
			}
		}	
		if (AppState.windowManager == null) {	
			AppState.windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PhoneOverlayParams layoutParams;
			layoutParams = new PhoneOverlayParams(this, screenOrientation); 
			if (AppState.overlayView == null) {
				AppState.overlayView = new View(getApplicationContext());			
				AppState.windowManager.addView(AppState.overlayView, layoutParams);
			} else {
				AppState.windowManager.updateViewLayout(AppState.overlayView, layoutParams);
			}
        } else {	
			SystemAlertOverlayParams layoutParams;				
    		layoutParams = new SystemAlertOverlayParams(this, screenOrientation);	             
    		        		
			if (AppState.overlayView == null) {
				AppState.overlayView = new View(getApplicationContext());			
				AppState.windowManager.addView(AppState.overlayView, layoutParams);
			} else {
				AppState.windowManager.updateViewLayout(AppState.overlayView, layoutParams);
			}
        }					 
	}	
	
	/**
	 * Request code 10 comes from showOverlay. A still-missing permission only shows a toast;
	 * showOverlay is not called again here.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == 10) {  
	        if (!Settings.canDrawOverlays(this)) {  
	    		toaster.show("由於未授予SYSTEM_ALERT_WINDOW權限，無法切換橫竪屏", Toast.LENGTH_LONG);
	        }  
	    } 
	}  
	
	/**
	 * viewState 1 is full screen with all four widgets hidden. No menu is built, since the
	 * overflow button is invisible.
	 */
	private void showBlankView() {		
		AppState.viewState = 1;	

		hideStatusBar();
		
		if(getResources().getConfiguration().orientation == 
			     Configuration.ORIENTATION_PORTRAIT) {		//竖屏
			getWindow().setBackgroundDrawableResource(R.drawable.bg_port_1);
		} else {
			getWindow().setBackgroundDrawableResource(R.drawable.bg_land_1);
		}
		overflowButton.setVisibility(View.INVISIBLE);
		connStatusView.setVisibility(View.INVISIBLE);		
		disconnButton.setVisibility(View.INVISIBLE);
		disconnStatusView.setVisibility(View.INVISIBLE);

	}
	
	/**
	 * Views 2 to 5 share one pattern: status bar shown, the _2 background, a note in
	 * connStatusView, the disconnect controls hidden and a menu with only the about item.
	 */
	final void showWifiClosedNote() {
		
		AppState.viewState = 2;
		
		showStatusBar();
		if(getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_PORTRAIT) {		//竖屏
			getWindow().setBackgroundDrawableResource(R.drawable.bg_port_2);
			connStatusView.setImageResource(R.drawable.wifi_closed_note_p);
		} else {
			getWindow().setBackgroundDrawableResource(R.drawable.bg_land_2);
			connStatusView.setImageResource(R.drawable.wifi_closed_note_l);
		}
		overflowButton.setVisibility(View.VISIBLE);
		connStatusView.setVisibility(View.VISIBLE);		
		disconnButton.setVisibility(View.INVISIBLE);
		disconnStatusView.setVisibility(View.INVISIBLE);
		popupMenu = new ItemPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupMenu.addItem(new PopupItem(this, "關於APP", R.drawable.ic_menu_info_details));
		popupMenu.setListener(this);
		
	}
	
	final void showBtDisconnectedView() {
		AppState.viewState = 3;
		
		showStatusBar();
		if(getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_PORTRAIT) {		//竖屏
			getWindow().setBackgroundDrawableResource(R.drawable.bg_port_2);
			connStatusView.setImageResource(R.drawable.bt_disconn_note_p);
		} else {
			getWindow().setBackgroundDrawableResource(R.drawable.bg_land_2);
			connStatusView.setImageResource(R.drawable.bt_disconn_note_l);
		}
		overflowButton.setVisibility(View.VISIBLE);
		connStatusView.setVisibility(View.VISIBLE);			
		disconnButton.setVisibility(View.INVISIBLE);
		disconnStatusView.setVisibility(View.INVISIBLE);
		popupMenu = new ItemPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupMenu.addItem(new PopupItem(this, "關於APP", R.drawable.ic_menu_info_details));
		popupMenu.setListener(this);
	}

	final void showWifiBtDisconnectedView() {
		AppState.viewState = 4;
		
		showStatusBar();
		if(getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_PORTRAIT) {		//竖屏
			getWindow().setBackgroundDrawableResource(R.drawable.bg_port_2);
			connStatusView.setImageResource(R.drawable.wifi_closed_bt_disconn_note_p);			
		} else {
			getWindow().setBackgroundDrawableResource(R.drawable.bg_land_2);
			connStatusView.setImageResource(R.drawable.wifi_closed_bt_disconn_note_l);
		}
		overflowButton.setVisibility(View.VISIBLE);
		connStatusView.setVisibility(View.VISIBLE);		
		disconnButton.setVisibility(View.INVISIBLE);
		disconnStatusView.setVisibility(View.INVISIBLE);
		popupMenu = new ItemPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupMenu.addItem(new PopupItem(this, "關於APP", R.drawable.ic_menu_info_details));
		popupMenu.setListener(this);
	}
	
	private void showConnectFailView() {
		AppState.viewState = 5;
		
		showStatusBar();
		if(getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_PORTRAIT) {		//竖屏
			getWindow().setBackgroundDrawableResource(R.drawable.bg_port_2);
			connStatusView.setImageResource(R.drawable.conn_fail_note_p);
		} else {
			getWindow().setBackgroundDrawableResource(R.drawable.bg_land_2);
			connStatusView.setImageResource(R.drawable.conn_fail_note_l);
		}
		overflowButton.setVisibility(View.VISIBLE);
		connStatusView.setVisibility(View.VISIBLE);		
		disconnButton.setVisibility(View.INVISIBLE);
		disconnStatusView.setVisibility(View.INVISIBLE);
		popupMenu = new ItemPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupMenu.addItem(new PopupItem(this, "關於APP", R.drawable.ic_menu_info_details));
		popupMenu.setListener(this);
	}
	
	/**
	 * View 8 shows both notes, the disconnect button and the three-item menu. If the settings
	 * screen was opened, the flag is cleared and StartActivity is started by class.
	 */
	final void showConnectedView() {
		AppState.viewState = 8;
		
		showStatusBar();
		if(getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_PORTRAIT) {		//竖屏
			getWindow().setBackgroundDrawableResource(R.drawable.bg_port_2);
			connStatusView.setImageResource(R.drawable.connected_note_p);
			disconnStatusView.setImageResource(R.drawable.disconnect_key_note_p);
		} else {
			getWindow().setBackgroundDrawableResource(R.drawable.bg_land_2);
			connStatusView.setImageResource(R.drawable.connected_note_l);
			disconnStatusView.setImageResource(R.drawable.disconnect_key_note_l);
		}
		overflowButton.setVisibility(View.VISIBLE);
		connStatusView.setVisibility(View.VISIBLE);		
		disconnButton.setVisibility(View.VISIBLE);
		disconnStatusView.setVisibility(View.VISIBLE);
		popupMenu = new ItemPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupMenu.addItem(new PopupItem(this, "關於APP", R.drawable.ic_menu_info_details));
		popupMenu.addItem(new PopupItem(this, "座標校正", R.drawable.ic_menu_mylocation));
		popupMenu.addItem(new PopupItem(this, "恢復校正", R.drawable.ic_menu_revert));
		popupMenu.setListener(this);
		
		if (AppState.isDirectWlanOpened == true) {
			AppState.isDirectWlanOpened = false;
			Intent intent = new Intent();
			intent.setClass(this, StartActivity.class);
			startActivity(intent);
		}

	}
	
	/**
	 * View 9 is full screen with only the overflow button visible, and it keeps the three-item
	 * menu so calibration stays reachable.
	 */
	final void showHdmiConnectedView() {
		AppState.viewState = 9;
		
		hideStatusBar();
		if(getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_PORTRAIT) {		//竖屏
			getWindow().setBackgroundDrawableResource(R.drawable.bg_port_1);
		} else {
			getWindow().setBackgroundDrawableResource(R.drawable.bg_land_1);
		}
		overflowButton.setVisibility(View.VISIBLE);
		connStatusView.setVisibility(View.INVISIBLE);		
		disconnButton.setVisibility(View.INVISIBLE);
		disconnStatusView.setVisibility(View.INVISIBLE);
		popupMenu = new ItemPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupMenu.addItem(new PopupItem(this, "關於APP", R.drawable.ic_menu_info_details));
		popupMenu.addItem(new PopupItem(this, "座標校正", R.drawable.ic_menu_mylocation));
		popupMenu.addItem(new PopupItem(this, "恢復校正", R.drawable.ic_menu_revert));
		popupMenu.setListener(this);		
	}
	
	/**
	 * Views 6, 7 and 11 share one pattern: full screen, the _1 background, a note in
	 * disconnStatusView and only the overflow button left as a control.
	 */
	final void showDisconnectingView() {
		AppState.viewState = 6;
		
		hideStatusBar();
		if(getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_PORTRAIT) {		//竖屏
			getWindow().setBackgroundDrawableResource(R.drawable.bg_port_1);
			disconnStatusView.setImageResource(R.drawable.disconnecting_note_p);
		} else {
			getWindow().setBackgroundDrawableResource(R.drawable.bg_land_1);
			disconnStatusView.setImageResource(R.drawable.disconnecting_note_l);
		}
		overflowButton.setVisibility(View.VISIBLE);
		connStatusView.setVisibility(View.INVISIBLE);		
		disconnButton.setVisibility(View.INVISIBLE);
		disconnStatusView.setVisibility(View.VISIBLE);
		popupMenu = new ItemPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupMenu.addItem(new PopupItem(this, "關於APP", R.drawable.ic_menu_info_details));
		popupMenu.setListener(this);
	}
		
	final void showDisconnectedView() {
		AppState.viewState = 7;
		
		hideStatusBar();
		if(getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_PORTRAIT) {		//竖屏
			getWindow().setBackgroundDrawableResource(R.drawable.bg_port_1);
			disconnStatusView.setImageResource(R.drawable.disconnected_note_p);
		} else {
			getWindow().setBackgroundDrawableResource(R.drawable.bg_land_1);
			disconnStatusView.setImageResource(R.drawable.disconnected_note_l);
		}
		overflowButton.setVisibility(View.VISIBLE);
		connStatusView.setVisibility(View.INVISIBLE);	
		disconnButton.setVisibility(View.INVISIBLE);
		disconnStatusView.setVisibility(View.VISIBLE);
		popupMenu = new ItemPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupMenu.addItem(new PopupItem(this, "關於APP", R.drawable.ic_menu_info_details));
		popupMenu.setListener(this);
	}
	
	private void showConnStopView() {
		Log.d(logTag, "ConnStopView");
		AppState.viewState = 11;
		
		hideStatusBar();
		if(getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_PORTRAIT) {		//竖屏
			getWindow().setBackgroundDrawableResource(R.drawable.bg_port_1);
			disconnStatusView.setImageResource(R.drawable.connstop_note_p);
		} else {
			getWindow().setBackgroundDrawableResource(R.drawable.bg_land_1);
			disconnStatusView.setImageResource(R.drawable.connstop_note_l);
		}
		overflowButton.setVisibility(View.VISIBLE);
		connStatusView.setVisibility(View.INVISIBLE);	
		disconnButton.setVisibility(View.INVISIBLE);
		disconnStatusView.setVisibility(View.VISIBLE);		
		popupMenu = new ItemPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupMenu.addItem(new PopupItem(this, "關於APP", R.drawable.ic_menu_info_details));
		popupMenu.setListener(this);
	}

	/**
	 * Changes neither the widgets nor viewState. checkMiraSupport calls it when wireless display
	 * is unavailable.
	 */
	private void showNullState() {

	}
	
	/**
	 * Used by views 1, 6, 7, 9 and 11. showStatusBar clears the same flag again.
	 */
	private void hideStatusBar() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		           			 WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	private void showStatusBar() {
        // Only FLAG_FULLSCREEN is in the mask, so this call just clears it; FLAG_FORCE_NOT_FULLSCREEN
        // lies outside the mask and is not applied.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
