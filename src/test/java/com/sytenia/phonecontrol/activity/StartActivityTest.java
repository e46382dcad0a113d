/*
 * Tests StartActivity under Robolectric, with Host playing Bluetooth, the service start and the
 * head unit. Each test launches the activity, sets AppState fields or sends broadcasts, then
 * checks the view state, drawables, toasts, lines sent to the head unit and activities started.
 * Two DisplayManager shadows replace the Wi-Fi display status: WifiDisplayOn reports a state tests
 * can change, and WifiDisplayBlocked throws. settingsScreen registers a cast-settings activity so
 * the app can open it. AppState and WifiDisplayOn.displayState are static, so Host's constructor
 * and tearDown put them back for each test.
 */
package com.sytenia.phonecontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothClass;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplay;
import android.hardware.display.WifiDisplayStatus;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sytenia.phonecontrol.Host;
import com.sytenia.phonecontrol.R;
import com.sytenia.phonecontrol.common.AppState;
import com.sytenia.phonecontrol.service.PhoneCtrlService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * JUnit builds a new instance per test, so each test gets a fresh Host and a reset AppState.
	 */
	private final Host host = new Host(Host.HANDS_FREE);

	@After
	public void tearDown() {
		host.close();
		// The static display state is put back so a test that changed it cannot affect the next
		// one.
		WifiDisplayOn.displayState = WifiDisplayStatus.DISPLAY_STATE_CONNECTED;
	}

	private StartActivity start() {
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	private void broadcast(String action) {
		host.on(new Intent(action));
	}

	private static int image(StartActivity a, int id) {
		// Compares by the resource id the drawable was built from, so tests can match R.drawable
		// constants.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private Intent nextActivity() {
		return shadowOf(host.app).getNextStartedActivity();
	}

	@Test
	public void launchDrawsStateStartsServiceAndRadiosThenChecksFirstUse() {
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		// Both radios start off so the test can see launch switch them on.
		wifi.setWifiEnabled(false);
		shadowOf(host.adapter).setEnabled(false);
		// With linkActive set, launch keeps the seeded view 7 and shows the disconnected note
		// instead of choosing a new view.
		AppState.viewState = 7;
		AppState.linkActive = true;
		StartActivity a = start();
		assertEquals(7, AppState.viewState);
		assertEquals(R.drawable.disconnected_note_p, image(a, R.id.client_disconn_sts));
		assertEquals(PhoneCtrlService.class.getName(),
				shadowOf(host.app).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent("activity_two_way_connection_start")));
		assertTrue(wifi.isWifiEnabled() && AppState.wifiEnabled);
		assertTrue(host.adapter.isEnabled() && AppState.btEnabled);
		assertEquals("18.0.1025", AppState.versionName);
		assertFalse(AppState.wifiDisplayEnabled);
		assertEquals("本設備不支援無線投影", Host.toast());
		// The first-use check waits: nothing opens until the looper has run 700 ms.
		assertNull(nextActivity());
		host.idle(700);
		assertEquals(UserGuideActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void firstUseOpensGuideOnceThenStartsConnection() {
		start();
		host.idle(700);
		assertEquals(UserGuideActivity.class.getName(), nextActivity().getComponent().getClassName());
		// Opening the guide clears IS_FIRST_USE (default true), so the second launch below skips
		// the guide.
		assertFalse(host.app.getSharedPreferences("PhoneCtrlDb", 0).getBoolean("IS_FIRST_USE", true));
		start();
		host.idle(700);
		assertNull(nextActivity());
		assertTrue(AppState.reconnectNeeded);
		// Bluetooth is on but nothing is connected: the check ends on the disconnected note.
		assertEquals(3, AppState.viewState);
	}

	@Test
	public void connectedHeadsetGoesOnToSpp() {
		host.connectHeadset();
		start();
		// Discards the start request from launch so the next getNextStartedService returns the one
		// the broadcast caused.
		shadowOf(host.app).getNextStartedService();
		broadcast("activity_two_way_connection_start");
		assertEquals(Host.HEAD_UNIT, AppState.hostAddress);
		assertTrue(AppState.pendingHostConnect);
		assertEquals(PhoneCtrlService.class.getName(),
				shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void viewForEachRadioCombination() {
		StartActivity a = start();
		// Each row is {wifiEnabled, btEnabled}: Wi-Fi only gives 3 with the Bluetooth note,
		// Bluetooth only gives 2 with the Wi-Fi note, and neither gives 4 with the combined note.
		boolean[][] radios = {{true, false}, {false, true}, {false, false}};
		int[] states = {3, 2, 4};
		int[] notes = {R.drawable.bt_disconn_note_p, R.drawable.wifi_closed_note_p,
				R.drawable.wifi_closed_bt_disconn_note_p};
		for (int i = 0; i < states.length; i++) {
			AppState.wifiEnabled = radios[i][0];
			AppState.btEnabled = radios[i][1];
			a.startTwoWayConnection();
			assertEquals(states[i], AppState.viewState);
			assertEquals(notes[i], image(a, R.id.client_conn_sts));
			assertEquals(View.VISIBLE, a.findViewById(R.id.client_conn_sts).getVisibility());
		}
	}

	@Test
	public void bondedDeviceChoiceNeedsSavedAddressOfHeadsetClass() {
		StartActivity a = start();
		// With no LAST_CONN_ADDR saved and no headset connected, the view stays 3.
		a.startTwoWayConnection();
		assertEquals(3, AppState.viewState);
		// An address that is not among the bonded devices is not taken either.
		a.prefsEditor.putString("LAST_CONN_ADDR", "00:00:00:00:00:01").commit();
		a.startTwoWayConnection();
		assertEquals(3, AppState.viewState);
		a.prefsEditor.putString("LAST_CONN_ADDR", Host.HEAD_UNIT).commit();
		// The bonded head unit is refused while its class is a phone and accepted as the host to
		// connect once its class is a wearable headset.
		host.setDeviceClass(BluetoothClass.Device.PHONE_UNCATEGORIZED);
		a.startTwoWayConnection();
		assertNull(AppState.hostAddress);
		host.setDeviceClass(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
		a.startTwoWayConnection();
		assertEquals(Host.HEAD_UNIT, AppState.hostAddress);
		assertTrue(AppState.pendingHostConnect);
	}

	/** Robolectric's display service has no Wi-Fi display: here it has one, in the given state. */
	@Implements(DisplayManager.class)
	public static class WifiDisplayOn extends ShadowDisplayManager {
		/**
		 * Static so a test can set it before launch; every status call reads it, and tearDown
		 * restores connected.
		 */
		static int displayState = WifiDisplayStatus.DISPLAY_STATE_CONNECTED;

		@Implementation
		protected WifiDisplayStatus getWifiDisplayStatus() {
			// Wi-Fi display feature on and not scanning, in displayState, with no active display,
			// no known displays and no session info.
			return new WifiDisplayStatus(WifiDisplayStatus.FEATURE_STATE_ON,
					WifiDisplayStatus.SCAN_STATE_NOT_SCANNING, displayState, null, new WifiDisplay[0], null);
		}
	}

	/** A platform that blocks the hidden Wi-Fi display status call. */
	@Implements(DisplayManager.class)
	public static class WifiDisplayBlocked extends ShadowDisplayManager {
		@Implementation
		protected WifiDisplayStatus getWifiDisplayStatus() {
			throw new SecurityException("hidden API");
		}
	}

	@Test
	@Config(shadows = WifiDisplayBlocked.class)
	public void blockedWifiDisplayStatusCountsAsNoSupport() {
		start();
		// The thrown SecurityException ends as both Wi-Fi display flags false and the no-support
		// toast, the same result as having no Wi-Fi display.
		assertFalse(AppState.wifiDisplayEnabled || AppState.miracastConnected);
		assertEquals("本設備不支援無線投影", Host.toast());
	}

	/** The phone's Wi-Fi display settings screen, which Robolectric does not have. */
	private void settingsScreen() throws Exception {
		ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.CastSettings");
		IntentFilter filter = new IntentFilter(Settings.ACTION_CAST_SETTINGS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Without this activity and filter the cast-settings intent resolves to nothing; in
		// stateBroadcastsChooseTheView the app toasts instead of opening settings until it is
		// added.
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(settings);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(settings, filter);
	}

	private boolean settingsOpened() {
		// Consumes the next started activity, so each call checks a new start.
		Intent next = nextActivity();
		return next != null && Settings.ACTION_CAST_SETTINGS.equals(next.getAction());
	}

	@Test
	public void hdmiModeConnectsHidThenShowsHdmiView() throws Exception {
		start();
		host.attach();
		AppState.currentMode = "HDMI";
		AppState.hostAddress = Host.HEAD_UNIT;
		// Starting from 2, the success broadcast takes HID to 4 and shows view 1 at once.
		AppState.hidState = 2;
		broadcast("activity_communicate_with_host_success");
		assertEquals(4, AppState.hidState);
		assertEquals(1, AppState.viewState);
		// View 9 and the saved LAST_CONN_ADDR appear only after a second of looper time, so both
		// depend on delayed tasks.
		host.idle(1000);
		assertEquals(9, AppState.viewState);
		assertEquals(Host.HEAD_UNIT, host.app.getSharedPreferences("PhoneCtrlDb", 0).getString("LAST_CONN_ADDR", null));
	}

	@Test
	@Config(shadows = WifiDisplayOn.class)
	public void miracastModeAsksCarAndShowsConnectedViewWhenBothSidesAreUp() throws Exception {
		StartActivity a = start();
		host.attach();
		assertTrue(AppState.wifiDisplayEnabled && AppState.miracastConnected);
		AppState.currentMode = "MIRACAST";
		// Car side up (miraOn), HID at 4 and the phone's display connected: the app first sends
		// the Miracast mode line, then shows view 8 with its disconnect button.
		AppState.miraOn = true;
		AppState.hidState = 4;
		broadcast("activity_communicate_with_host_success");
		assertEquals(">>APK,MODE,MIRACAST", host.readLines().get(0));
		assertEquals(8, AppState.viewState);
		assertEquals(R.drawable.connected_note_p, image(a, R.id.client_conn_sts));
		assertEquals(View.VISIBLE, a.findViewById(R.id.client_disconn_btn).getVisibility());
	}

	@Test
	@Config(shadows = WifiDisplayOn.class)
	public void miracastChecksOpenSettingsUntilBothSidesAreUp() throws Exception {
		// The phone's display is not connected, so the first check opens cast settings and also
		// sends the mode line to the car.
		WifiDisplayOn.displayState = WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED;
		start();
		host.attach();
		settingsScreen();
		AppState.currentMode = "MIRACAST";
		AppState.reconnectNeeded = true;
		broadcast("activity_communicate_with_host_success");
		assertTrue(settingsOpened());
		assertEquals(">>APK,MODE,MIRACAST", host.readLines().get(0));
		// Car up, phone down: settings again, the car is not asked twice.
		AppState.isDirectWlanOpened = false;
		AppState.miraOn = true;
		broadcast("activity_communicate_with_host_success");
		assertTrue(settingsOpened());
		assertTrue(host.readLines().isEmpty());
		assertEquals(1, AppState.viewState);
	}

	@Test
	@Config(shadows = WifiDisplayOn.class)
	public void otherModeShowsStopAfterModeChangeElseAsksMiracastOnce() throws Exception {
		AppState.currentMode = "OTHER";
		AppState.otherModeFlag = true;
		start();
		host.attach();
		AppState.miraOn = true;
		// The first broadcast consumes otherModeFlag: view 11, the flag cleared, no line sent;
		// later broadcasts, with the flag clear, send the Miracast mode request.
		broadcast("activity_communicate_with_host_success");
		assertEquals(11, AppState.viewState);
		assertFalse(AppState.otherModeFlag);
		assertTrue(host.readLines().isEmpty());
		// A second StartActivity is built before the next broadcasts; the first line they produce
		// is the Miracast mode request, and the second readLines finds nothing left.
		Robolectric.buildActivity(StartActivity.class).setup();
		broadcast("activity_communicate_with_host_success");
		broadcast("activity_communicate_with_host_success");
		assertEquals(">>APK,MODE,MIRACAST", host.readLines().get(0));
		assertTrue(host.readLines().isEmpty());
	}

	@Test
	public void overflowMenuShowsVersionDialog() {
		StartActivity a = start();
		// Item 0 of the menu in this view is the version dialog, which shows Ver followed by
		// versionName.
		a.showBtDisconnectedView();
		host.choose(a, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("版本 ：Ver18.0.1025", ((TextView) dialog.findViewById(R.id.ver_name)).getText().toString());
	}

	@Test
	public void menuHoldsCalibrationItemsOnlyInConnectedViews() {
		StartActivity a = start();
		int[] states = {2, 3, 4, 5, 6, 7, 8, 9, 11};
		// Views 8 and 9 hold three items (the tests use 0 version, 1 calibrate, 2 recover); every
		// other state holds one.
		int[] items = {1, 1, 1, 1, 1, 1, 3, 3, 1};
		for (int i = 0; i < states.length; i++) {
			AppState.viewState = states[i];
			// initView rebuilds the screen for the state just set before the menu opens.
			a.initView();
			host.choose(a, -1);
			PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			// Robolectric's screen is portrait: the menu's left edge is still on it.
			assertTrue(((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).x
					< a.getResources().getDisplayMetrics().widthPixels);
			popup.dismiss();
			assertEquals(items[i], ((ListView) popup.getContentView().findViewById(R.id.pop_list)).getAdapter().getCount());
		}
	}

	@Test
	public void recoverCalibrationAsksHostAndShowsItsReplies() throws Exception {
		StartActivity a = start();
		host.attach();
		AppState.shadowActive = true;
		a.showHdmiConnectedView();
		// Item 2 in the HDMI view asks the host to restore calibration; the host's INIT and CANCEL
		// replies each give their own toast.
		host.choose(a, 2);
		assertEquals(">>APK,COORDINATE,INIT", host.readLines().get(0));
		host.hostSays(">>HOST,COORDINATE,INIT");
		assertEquals("校正座標已恢復", Host.toast());
		host.hostSays(">>HOST,COORDINATE,CANCEL");
		assertEquals("座標校正已取消", Host.toast());
	}

	@Test
	public void disconnectKeyAsksThenTellsCarAndMarksUserDisconnect() throws Exception {
		StartActivity a = start();
		host.attach();
		a.showConnectedView();
		View key = a.findViewById(R.id.client_disconn_btn);
		Host.touch(key, MotionEvent.ACTION_DOWN);
		// Pressing swaps the key to its focused background, releasing restores the normal one, and
		// the release also opens a confirm dialog.
		assertEquals(R.drawable.btn_ensure_f, shadowOf(key.getBackground()).getCreatedFromResId());
		Host.touch(key, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.btn_ensure_n, shadowOf(key.getBackground()).getCreatedFromResId());
		// Negative keeps view 8 and sends nothing; a second release opens a new dialog, whose
		// positive button tells the car, shows view 6 and sets disconnectByUser.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.idle(0);
		assertEquals(8, AppState.viewState);
		assertTrue(host.readLines().isEmpty());
		Host.touch(key, MotionEvent.ACTION_UP);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(0);
		assertEquals(">>APK,MIRACAST,DISCONNECT", host.readLines().get(0));
		assertEquals(6, AppState.viewState);
		assertEquals(1, AppState.disconnectByUser);
		// After a user disconnect, the Miracast-disconnected broadcast leads to view 7 and opens
		// no activity.
		broadcast("activity_mira_disconnected");
		assertEquals(7, AppState.viewState);
		assertNull(nextActivity());
	}

	@Test
	public void stateBroadcastsChooseTheView() throws Exception {
		StartActivity a = start();
		// Each action is paired with flags[i], written into both wifiEnabled and btConnected, and
		// the expected view; wifi_closed runs twice to show the flag choosing between 2 and 4.
		String[] actions = {"activity_bt_disconnected", "activity_bt_closed", "activity_wifi_closed",
				"activity_wifi_closed", "activity_carmira_disconnected", "activity_hid_profile_connect_failed"};
		boolean[] flags = {true, false, true, false, false, false};
		int[] states = {3, 4, 2, 4, 6, 7};
		for (int i = 0; i < actions.length; i++) {
			AppState.wifiEnabled = AppState.btConnected = flags[i];
			broadcast(actions[i]);
			assertEquals(actions[i], states[i], AppState.viewState);
		}
		AppState.viewState = 9;
		// In view 9 the HDMI background change hides the status image but keeps the menu key
		// visible.
		broadcast("activity_hdmi_background_chg");
		assertEquals(View.INVISIBLE, a.findViewById(R.id.client_conn_sts).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.client_overflow).getVisibility());
		// With no cast-settings screen, the Miracast-disconnected broadcast only toasts; once one
		// exists, the same broadcast counts a retry and opens it.
		broadcast("activity_mira_disconnected");
		assertEquals("手機不支援", Host.toast());
		settingsScreen();
		broadcast("activity_mira_disconnected");
		assertEquals(1, AppState.miracastRetry);
		assertTrue(settingsOpened());
	}

	@Test
	public void orientationOverlayNeedsPermission() {
		StartActivity a = start();
		// Without overlay permission the app asks Android for it and shows no overlay; a canceled
		// result (code 0) gives a toast.
		broadcast("activity_orientation_chg");
		Intent ask = nextActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
		assertNull(AppState.overlayView);
		shadowOf(a).receiveResult(ask, 0, null);
		assertEquals("由於未授予SYSTEM_ALERT_WINDOW權限，無法切換橫竪屏", Host.toast());
		// With the permission granted, the orientation broadcast shows an overlay set to sensor
		// landscape, and the recovery broadcast switches that same overlay to sensor portrait.
		ShadowSettings.setCanDrawOverlays(true);
		broadcast("activity_orientation_chg");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
				((WindowManager.LayoutParams) AppState.overlayView.getLayoutParams()).screenOrientation);
		broadcast("activity_orientation_recovery");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
				((WindowManager.LayoutParams) AppState.overlayView.getLayoutParams()).screenOrientation);
	}

	@Test
	public void backGoesHomeAndCastPermissionResultOpensSettings() throws Exception {
		StartActivity a = start();
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
		// A denial for request code 1023 only toasts; a grant opens the cast settings registered
		// just before.
		a.onRequestPermissionsResult(1023, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("由於未授予權限，無法進入WlanList畫面", Host.toast());
		settingsScreen();
		a.onRequestPermissionsResult(1023, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(settingsOpened());
	}
}
