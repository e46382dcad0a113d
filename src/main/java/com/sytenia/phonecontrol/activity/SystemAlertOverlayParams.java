/*
 * Same layout as PhoneOverlayParams except for the system overlay window type: zero width and
 * height, top gravity, not focusable, full screen, RGBX_8888 and the caller's orientation.
 */
package com.sytenia.phonecontrol.activity;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

class SystemAlertOverlayParams extends WindowManager.LayoutParams {
	final StartActivity activity;
	public SystemAlertOverlayParams(StartActivity startActivity,
			int screenOrientation) {
		super(
				0,
				0,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_FULLSCREEN,
				PixelFormat.RGBX_8888);
		this.activity = startActivity;
		gravity = Gravity.TOP;
		this.screenOrientation = screenOrientation;
	}
}
