/*
 * Runs PhoneCtrlService under Robolectric against a head unit simulated by Host, covering the SPP
 * link (connect, handshake, read failure, retry limit), the parsing of ">>HOST,..." lines into
 * AppState fields and screen broadcasts, and the ">>APK,DEVICE" reports written back. AppState is
 * static and shared by the service and the tests, so each test sets the fields its assertions
 * depend on before acting. host.broadcasts() hands back the broadcasts gathered since its last
 * call, so calling it and ignoring the result clears older ones before a check. host.on(intent)
 * delivers a system intent and returns the broadcasts it caused.
 */
package com.sytenia.phonecontrol.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplay;
import android.hardware.display.WifiDisplayStatus;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import com.sytenia.phonecontrol.Host;
import com.sytenia.phonecontrol.activity.StartActivity;
import com.sytenia.phonecontrol.common.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PhoneCtrlServiceTest {

	/**
	 * JUnit creates a new instance for every test method, so each test gets its own Host.
	 */
	private final Host host = new Host(Host.HANDS_FREE);

	@After
	public void tearDown() {
		// Runs after every test, whether it passed or failed, so one test's Host never reaches the
		// next.
		host.close();
	}

	/** The screen asks for the link as StartActivity.connectSpp does. */
	private PhoneCtrlService connect() throws InterruptedException {
		AppState.hostAddress = Host.HEAD_UNIT;
		AppState.pendingHostConnect = true;
		host.app.startService(new Intent(host.app, PhoneCtrlService.class));
		host.startServices();
		return host.service.get();
	}

	/** Waits up to 3 s, idling the main looper, for the link threads to bring this about. */
	private void await(BooleanSupplier done) throws InterruptedException {
		// 300 rounds of 10 ms give the 3 s limit; a timeout returns quietly, so the caller must
		// assert afterwards, as awaitView does.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			host.idle(0);
		}
	}

	private void awaitView(int state) throws InterruptedException {
		await(() -> AppState.viewState == state);
		assertEquals(state, AppState.viewState);
	}

	@Test
	public void sppLinkHandshakesThenReportsReadErrorToScreen() throws Exception {
		Robolectric.buildActivity(StartActivity.class).setup();
		PhoneCtrlService service = connect();
		// The phone speaks first, and linkActive stays false until the head unit answers with its
		// own LINK line; only after that answer does the phone send its DEVICE report and set
		// linkActive.
		assertNotNull(host.await(">>APK,LINK,VADPLUS", 5000));
		assertFalse(AppState.linkActive);
		host.send(">>HOST,LINK,VADPLUS");
		assertNotNull(host.await(">>APK,DEVICE", 3000));
		assertTrue(AppState.linkActive);
		// The link thread wakes, sees the handshake and ends before the head unit goes away.
		service.linkThread.interrupt();
		service.linkThread.join();
		// Dropping the head unit makes the service's read fail; the screen then gets view state 5
		// and the shown toast, linkActive is cleared and sppSocket is set to null.
		host.drop();
		awaitView(5);
		assertEquals("通信異常\n請等待10秒後重新連接", Host.toast());
		assertFalse(AppState.linkActive);
		assertNull(service.sppSocket);
	}

	@Test
	public void refusedSppConnectClosesAndTellsScreen() throws Exception {
		Robolectric.buildActivity(StartActivity.class).setup();
		// Closing the head unit's socket before the connect makes the SPP connect fail; that
		// failure also ends in view state 5, and it clears the socket, the connect thread and
		// hostAddress.
		host.socket().close();
		PhoneCtrlService service = connect();
		awaitView(5);
		assertNull(service.sppSocket);
		assertNull(service.sppConnectThread);
		assertNull(AppState.hostAddress);
	}

	@Test
	public void linkGivesUpAfterFiveUnansweredTries() throws Exception {
		PhoneCtrlService service = host.attach();
		LinkThread link = new LinkThread(service);
		link.start();
		// TIMED_WAITING means the link thread is in its wait between tries, so the count below is
		// read on its next round.
		while (link.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
		// Five tries went unanswered: the next round gives up.
		service.linkAttempts = 5;
		link.join(7000);
		// Runs pending main-looper work so that the give-up broadcast is collected; nothing was
		// written to the head unit and no socket remains.
		host.idle(0);
		assertEquals(Arrays.asList("activity_communicate_with_host_failed"), host.broadcasts());
		assertTrue(host.readLines().isEmpty());
		assertNull(service.sppSocket);
	}

	@Test
	public void deviceReportsBothWays() throws Exception {
		PhoneCtrlService service = host.attach();
		host.hostSays(">>HOST,LINK,VADPLUS");
		// Portrait reports V with 320 by 470; after "+land" the report becomes H with the sizes
		// swapped to 470,320. Each change, such as the HDMI plug below, sends a new full report.
		assertEquals(">>APK,DEVICE,V,320,470,0,0,0", host.await(">>APK,DEVICE", 2000));
		// With pendingHostConnect set, the host's DEVICE line also brings
		// activity_communicate_with_host_success.
		AppState.pendingHostConnect = true;
		host.broadcasts();
		// The first digit picks the mode (1 HDMI, 2 MIRACAST, any other OTHER), the second sets
		// shadowActive and the third sets miraOn; so "1,1,0" gives HDMI, shadowActive true, miraOn
		// false.
		host.hostSays(">>HOST,DEVICE,1,1,0");
		assertEquals("HDMI", AppState.currentMode);
		assertTrue(AppState.shadowActive);
		assertFalse(AppState.miraOn);
		assertEquals(Arrays.asList("activity_communicate_with_host_success"), host.broadcasts());
		host.on(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
		assertEquals(Arrays.asList(">>APK,DEVICE,V,320,470,1,0,1"), host.readLines());
		RuntimeEnvironment.setQualifiers("+land");
		service.onConfigurationChanged(service.getResources().getConfiguration());
		assertEquals(Arrays.asList(">>APK,DEVICE,H,470,320,1,0,1"), host.readLines());
	}

	@Test
	public void hostDeviceReportRules() throws Exception {
		PhoneCtrlService service = host.attach();
		AppState.pendingHostConnect = true;
		host.broadcasts();
		host.hostSays(">>HOST,DEVICE,2,0,1");
		assertEquals("MIRACAST", AppState.currentMode);
		// The DEVICE line clears pendingHostConnect after reporting success once.
		assertFalse(AppState.shadowActive || AppState.pendingHostConnect);
		assertTrue(AppState.miraOn);
		assertEquals(Arrays.asList("activity_communicate_with_host_success"), host.broadcasts());
		// Same Miracast mode: the car's drop counts while the phone's Miracast is up.
		AppState.miracastConnected = true;
		host.hostSays(">>HOST,DEVICE,2,0,0");
		assertEquals(Arrays.asList("activity_carmira_disconnected"), host.broadcasts());
		assertEquals(1, AppState.carMiraDisconnectCode);
		AppState.hostDisplayVisible = true;
		// While hostDisplayVisible is set, the shadow coming up gives
		// activity_two_way_connection_start and clears that flag; the repeated line below changes
		// nothing and broadcasts nothing.
		host.hostSays(">>HOST,DEVICE,2,1,1");
		assertEquals(Arrays.asList("activity_two_way_connection_start"), host.broadcasts());
		assertTrue(AppState.shadowActive && AppState.miraOn);
		assertFalse(AppState.hostDisplayVisible);
		host.hostSays(">>HOST,DEVICE,2,1,1");
		assertTrue(host.broadcasts().isEmpty());
		// The shadow digit falling from 1 to 0 gives activity_shdow_out.
		host.hostSays(">>HOST,DEVICE,2,0,1");
		assertEquals(Arrays.asList("activity_shdow_out"), host.broadcasts());
		// Any other digit is OTHER: a mode change.
		host.hostSays(">>HOST,DEVICE,9,0,1");
		assertEquals("OTHER", AppState.currentMode);
		assertTrue(AppState.otherModeFlag);
		assertEquals(1, AppState.lastModeCode);
		// This mode change reports success although pendingHostConnect was already cleared.
		assertEquals(Arrays.asList("activity_communicate_with_host_success"), host.broadcasts());
		// Same OTHER mode: the car's drop is told on every report.
		host.hostSays(">>HOST,DEVICE,9,0,0");
		host.hostSays(">>HOST,DEVICE,9,0,0");
		assertEquals(Arrays.asList("activity_carmira_disconnected", "activity_carmira_disconnected"), host.broadcasts());
		// A change while the HID request is pending is stored quietly.
		AppState.hidState = 3;
		host.hostSays(">>HOST,DEVICE,1,0,1");
		assertEquals("HDMI", AppState.currentMode);
		assertTrue(host.broadcasts().isEmpty());
		// A report shorter than 20 characters is ignored.
		service.handleHostCommand(">>HOST,DEVICE,2,1,0", 19);
		assertEquals("HDMI", AppState.currentMode);
		assertFalse(AppState.shadowActive);
	}

	@Test
	public void eachReadIsHandledAsTheBytesItFilled() throws Exception {
		PhoneCtrlService service = host.attach();
		// ORIENTATION is acted on only after the handshake (see the last test), so it is set
		// before the reader starts.
		service.handshakeStarted = true;
		SppReadThread reader = new SppReadThread(service);
		reader.start();
		// One read with two lines is handled as its earliest marker, ORIENTATION.
		host.send(">>HOST,DEVICE,1,1,1\n>>HOST,ORIENTATION");
		await(() -> AppState.orientationFlipped);
		assertTrue(AppState.orientationFlipped);
		// A shorter read after it is its own line, not what is left of the longer one.
		host.send(">>HOST,DEVICE,1,1,1");
		await(() -> "HDMI".equals(AppState.currentMode));
		assertEquals("HDMI", AppState.currentMode);
		assertTrue(AppState.orientationFlipped);
		// Clearing connectionActive ends the reader's loop; the last send gives its read one more
		// return, and join waits for the thread to end.
		service.connectionActive = false;
		host.send("");
		reader.join();
	}

	@Test
	public void hidProfileRefusedThenConnectedThroughProxy() throws Exception {
		host.app.startService(new Intent(host.app, PhoneCtrlService.class));
		host.startServices();
		// Before host.attach() the connect request is refused: the screen gets
		// activity_hid_profile_connect_failed and hidState becomes 2.
		assertEquals(Arrays.asList("activity_hid_profile_connect_failed"), host.on(new Intent("service_connect_hid_profile")));
		assertEquals(2, AppState.hidState);
		host.attach();
		host.on(new Intent("service_connect_hid_profile"));
		// After attach the same request connects the head unit through the proxy and sets hidState
		// 4.
		assertEquals(4, AppState.hidState);
		assertEquals(Collections.singletonList(host.headUnit), host.hid.getConnectedDevices());
		// The connected broadcast comes 1000 ms later: nothing at 999 ms, sent at the 1000th.
		host.idle(999);
		assertTrue(host.broadcasts().isEmpty());
		host.idle(1);
		assertEquals(Arrays.asList("activity_hid_profile_connected"), host.broadcasts());
		AppState.orientationFlipped = true;
		// A HID disconnect while the orientation is flipped sends the recovery broadcast at once
		// and sets hidState 2; activity_hid_profile_disconnected follows 1000 ms later.
		assertEquals(Arrays.asList("activity_orientation_recovery"), host.on(
				new Intent(BluetoothInputDevice.ACTION_CONNECTION_STATE_CHANGED)
						.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)));
		assertEquals(2, AppState.hidState);
		host.idle(1000);
		assertEquals(Arrays.asList("activity_hid_profile_disconnected"), host.broadcasts());
	}

	@Test
	public void systemBroadcastsUpdateStateAndTellTheScreen() throws Exception {
		AppState.wifiDisplayEnabled = true;
		PhoneCtrlService service = host.attach();
		String start = "activity_two_way_connection_start";
		Intent bt = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
		assertEquals(Arrays.asList(start), host.on(bt.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)));
		// putExtra changes the Intent and returns it, so this sends STATE_ON again; a repeated
		// state gives no broadcast.
		assertTrue(host.on(bt).isEmpty());
		assertEquals(Arrays.asList("activity_bt_closed"),
				host.on(bt.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF)));
		assertTrue(AppState.btTurningOff && !AppState.btEnabled);
		// Both TURNING_OFF and OFF report activity_bt_closed; only OFF clears btTurningOff.
		assertEquals(Arrays.asList("activity_bt_closed"),
				host.on(bt.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)));
		assertFalse(AppState.btTurningOff);

		Intent acl = new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, host.headUnit);
		// A connection to the head unit also records its address as AppState.hostAddress.
		assertEquals(Arrays.asList(start),
				host.on(acl.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED)));
		assertEquals(Host.HEAD_UNIT, AppState.hostAddress);
		assertEquals(Arrays.asList("activity_bt_disconnected"),
				host.on(acl.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED)));
		assertFalse(AppState.btConnected);

		Intent wifi = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
		assertEquals(Arrays.asList(start),
				host.on(wifi.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED)));
		assertEquals(Arrays.asList("activity_wifi_closed"),
				host.on(wifi.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)));
		assertFalse(AppState.wifiEnabled);

		Intent p2p = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		// A connected P2P network sets both p2pConnected and miracastConnected; a disconnected one
		// clears both.
		assertEquals(Arrays.asList(start), host.on(p2p.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, true))));
		assertTrue(AppState.p2pConnected && AppState.miracastConnected);
		assertEquals(Arrays.asList("activity_mira_disconnected"), host.on(p2p.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, false))));
		assertFalse(AppState.p2pConnected || AppState.miracastConnected);

		// After the handshake each Wi-Fi display change is also reported to the head unit.
		service.handshakeStarted = true;
		Intent display = new Intent(DisplayManager.ACTION_WIFI_DISPLAY_STATUS_CHANGED);
		assertEquals(Arrays.asList(start), host.on(display.putExtra(DisplayManager.EXTRA_WIFI_DISPLAY_STATUS,
				wifiDisplay(WifiDisplayStatus.DISPLAY_STATE_CONNECTED))));
		assertTrue(AppState.miracastConnected);
		// The Wi-Fi display connecting sends a DEVICE report with its middle flag at 1.
		assertEquals(Arrays.asList(">>APK,DEVICE,V,320,470,0,1,0"), host.readLines());
		// CONNECTING is not CONNECTED, so it counts as a drop and reports
		// activity_mira_disconnected.
		assertEquals(Arrays.asList("activity_mira_disconnected"), host.on(display.putExtra(DisplayManager.EXTRA_WIFI_DISPLAY_STATUS,
				wifiDisplay(WifiDisplayStatus.DISPLAY_STATE_CONNECTING))));
		assertFalse(AppState.miracastConnected);

		host.on(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
		assertTrue(AppState.hdmiPlugged);
		service.handshakeStarted = false;
	}

	/**
	 * A status with the feature on and no scan running, carrying the given display state, no
	 * active display and an empty display list.
	 */
	private static WifiDisplayStatus wifiDisplay(int state) {
		return new WifiDisplayStatus(WifiDisplayStatus.FEATURE_STATE_ON, WifiDisplayStatus.SCAN_STATE_NOT_SCANNING,
				state, null, new WifiDisplay[0], null);
	}

	@Test
	public void hostOrientationTogglesAfterHandshakeAndLinkCloseRecoversIt() throws Exception {
		PhoneCtrlService service = host.attach();
		host.hostSays(">>HOST,ORIENTATION");
		// Before the handshake the ORIENTATION line is ignored.
		assertFalse(AppState.orientationFlipped);
		service.handshakeStarted = true;
		host.broadcasts();
		host.hostSays(">>HOST,ORIENTATION");
		assertTrue(AppState.orientationFlipped);
		host.hostSays(">>HOST,ORIENTATION");
		host.hostSays(">>HOST,ORIENTATION");
		// Each later ORIENTATION line toggles the flip: flipping gives activity_orientation_chg
		// and flipping back gives activity_orientation_recovery.
		assertEquals(Arrays.asList("activity_orientation_chg", "activity_orientation_recovery",
				"activity_orientation_chg"), host.broadcasts());
		// HDMI unplugged: recovered once.
		assertEquals(Arrays.asList("activity_orientation_recovery"),
				host.on(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", false)));
		assertFalse(AppState.orientationFlipped);
		// The head unit drops the link while flipped: recovered and closed.
		host.hostSays(">>HOST,ORIENTATION");
		AppState.linkActive = true;
		host.broadcasts();
		host.hostSays(">>HOST,DISCONNECT_SPP");
		assertEquals(Arrays.asList("activity_orientation_recovery"), host.broadcasts());
		// DISCONNECT_SPP clears the link, the handshake and the flip, sets sppSocket to null and
		// leaves the mode OTHER.
		assertFalse(AppState.linkActive || service.handshakeStarted || AppState.orientationFlipped);
		assertNull(service.sppSocket);
		assertEquals("OTHER", AppState.currentMode);
	}
}
