/*
 * Advances the shared calibration point index on each message, wrapping from 4 back to 0, then
 * broadcasts that point's coordinates and invalidates the view so its cross moves.
 */
package com.sytenia.phonecontrol.activity;

import android.os.Handler;
import android.os.Message;

class CalibHandler extends Handler {
	final CoordinateCalibActivity activity;
	
	CalibHandler(CoordinateCalibActivity calibActivity) {
		this.activity = calibActivity;
	}
	@Override
	public void handleMessage(Message msg) {
		this.activity.pointIndex++;
		
		// wrap around after the center point
		if (this.activity.pointIndex>4) {
			this.activity.pointIndex = 0;
		}
		
		this.activity.sendCalibrationPoint(this.activity.pointIndex);
		
		this.activity.calibView.invalidate();
	}
}
