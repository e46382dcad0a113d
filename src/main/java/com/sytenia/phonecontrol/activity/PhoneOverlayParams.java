/*
 * Window layout params for a top-gravity, full-screen, non-focusable application overlay in
 * RGBX_8888, set to the orientation StartActivity passes; width and height are given as 0.
 */
package com.sytenia.phonecontrol.activity;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

class PhoneOverlayParams extends WindowManager.LayoutParams {
	final StartActivity activity;
	public PhoneOverlayParams(StartActivity startActivity,
			int screenOrientation) {
		super(
				0,
				0,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_FULLSCREEN,
				PixelFormat.RGBX_8888);
		this.activity = startActivity;
		gravity = Gravity.TOP;
		this.screenOrientation = screenOrientation;
	}
}
