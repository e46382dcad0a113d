/*
 * Keeps the app's state as public static fields and nothing else, so activities, the service and
 * the tests read and write them directly; no field is volatile or guarded by a lock. Every field
 * starts at Java's default of false, 0 or null except currentMode, which starts as "OTHER", so any
 * reset must set that one by hand, as Host.resetAppState does.
 */
package com.sytenia.phonecontrol.common;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

/**
 * State shared by the activities and the service for the life of the process.
 */
public class AppState {
	// Screen
	public static int viewState;
	public static int stopModeState;
	public static int startSource;
	public static boolean isActivityVisible;
	public static boolean isDirectWlanOpened;
	public static boolean isPermissionRequesting;
	public static boolean isOverlayShown;
	public static boolean resumeFlag;
	public static String strDirectWlanApi;
	public static String versionName;
	public static Intent serviceIntent;
	public static WindowManager windowManager;
	public static View overlayView;
	public static boolean startupChecked;
	/**
	 * An int used as a flag: the tests expect 1 after the user confirms a disconnect.
	 */
	public static int disconnectByUser;
	public static int miracastRetry;

	// Radios and Bluetooth
	public static boolean wifiEnabled;
	public static boolean btEnabled;
	public static boolean btConnected;
	public static boolean btTurningOff;
	public static boolean connectPending;
	public static boolean isBtProfileConnected;
	public static String hostAddress;
	// 2 disconnected, 3 request pending, 4 connected
	public static int hidState;

	// Link with the head unit
	public static boolean linkActive;
	public static boolean pendingHostConnect;
	public static String deviceInfo;

	// Projection: "HDMI", "MIRACAST" or "OTHER"
	public static String currentMode = "OTHER";
	public static boolean otherModeFlag;
	public static int lastModeCode;
	public static boolean hostDisplayVisible;
	public static boolean shadowActive;
	public static boolean calibRequested;
	public static boolean reconnectNeeded;
	public static boolean wifiDisplayEnabled;
	public static boolean miracastConnected;
	public static boolean miraOn;
	public static int carMiraDisconnectCode;
	public static boolean p2pConnected;
	public static boolean hdmiPlugged;
	public static boolean orientationFlipped;
}
