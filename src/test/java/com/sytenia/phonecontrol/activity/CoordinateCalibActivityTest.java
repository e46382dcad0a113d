/*
 * Tests the coordinate-calibration screen against the head unit that Host plays. calibrate walks
 * from StartActivity's HDMI view through the menu to the calibration activity and checks the
 * request line it sends. The tests then play the host's commands and check each reply line, each
 * toast and the return to StartActivity. One test checks that calibration is refused without
 * two-way projection.
 */
package com.sytenia.phonecontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.sytenia.phonecontrol.Host;
import com.sytenia.phonecontrol.common.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CoordinateCalibActivityTest {

	private final Host host = new Host(Host.HANDS_FREE);
	private ActivityController<CoordinateCalibActivity> screen;

	@After
	public void tearDown() {
		host.close();
	}

	/** The user picks 座標校正 in the HDMI view; returns the calibration screen Android opens. */
	private CoordinateCalibActivity calibrate() throws Exception {
		// The link is attached and shadowActive is set before the HDMI view is drawn; without
		// them, as calibrationNeedsTwoWayProjection shows, menu item 1 only toasts.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		host.attach();
		AppState.shadowActive = true;
		start.showHdmiConnectedView();
		host.choose(start, 1);
		assertTrue(start.isFinishing());
		Intent next = shadowOf(host.app).getNextStartedActivity();
		assertEquals(CoordinateCalibActivity.class.getName(), next.getComponent().getClassName());
		screen = Robolectric.buildActivity(CoordinateCalibActivity.class, next).setup();
		host.idle(0);
		// Once the looper has run, exactly one line has reached the head unit: the calibration
		// request.
		assertEquals(Arrays.asList(">>APK,COORDINATE,CORRECT,REQUEST"), host.readLines());
		return screen.get();
	}

	private void assertBackToStart(CoordinateCalibActivity calib) {
		assertEquals(StartActivity.class.getName(),
				shadowOf(calib).getNextStartedActivity().getComponent().getClassName());
		assertTrue(calib.isFinishing());
		screen.pause().stop().destroy();
	}

	@Test
	public void calibrationSendsEachPointTheHostAsksForThenEnds() throws Exception {
		CoordinateCalibActivity calib = calibrate();
		assertEquals("觸摸車機螢幕十字點 \n開始座標校正", Host.toast());
		// 320 x 470 screen less a 24 px status bar: a margin of 64, the center at (160, 223 + 24).
		String[] points = {"LUP,64,88", "RUP,256,88", "RDW,256,406", "LDW,64,406", "CNT,160,247", "LUP,64,88"};
		// Each START asks for the next point, and pointIndex wraps after five, so the sixth START
		// (i = 5) gives index 0 and the first corner, LUP, again.
		for (int i = 0; i < points.length; i++) {
			host.hostSays(">>HOST,COORDINATE,CORRECT,START");
			assertEquals(i % 5, calib.pointIndex);
			assertEquals(Arrays.asList(">>APK,COORDINATE,POSI," + points[i] + ","), host.readLines());
		}
		host.hostSays(">>HOST,COORDINATE,END");
		assertEquals(Arrays.asList(">>APK,COORDINATE,END"), host.readLines());
		assertEquals("座標校正完成", Host.toast());
		assertBackToStart(calib);
	}

	@Test
	public void backKeyAndShadowLossCancelButLinkLossOnlyReturns() throws Exception {
		CoordinateCalibActivity calib = calibrate();
		calib.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.idle(0);
		assertEquals(Arrays.asList(">>APK,COORDINATE,CANCEL"), host.readLines());
		assertBackToStart(calib);

		calib = calibrate();
		// The device line with its second flag 0, where the launcher's HDMI report has 1, cancels
		// calibration just as the back key does.
		host.hostSays(">>HOST,DEVICE,1,0,0");
		assertEquals(Arrays.asList(">>APK,COORDINATE,CANCEL"), host.readLines());
		assertBackToStart(calib);

		calib = calibrate();
		// A link-error broadcast returns to StartActivity without sending CANCEL.
		host.on(new Intent("activity_communicate_with_host_error"));
		assertTrue(host.readLines().isEmpty());
		assertBackToStart(calib);
	}

	@Test
	public void calibrationNeedsTwoWayProjection() throws Exception {
		// There is no attach and shadowActive stays false, so item 1 only toasts, StartActivity
		// stays open and no calibration is requested.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.showHdmiConnectedView();
		host.choose(start, 1);
		assertEquals("不在雙向投影中\n無法校正座標", Host.toast());
		assertFalse(start.isFinishing());
		assertFalse(AppState.calibRequested);
	}
}
