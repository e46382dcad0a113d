/*
 * Routes calibration broadcasts to the activity: a start signal posts an empty message to its
 * handler to advance the point, an end signal or a connection failure returns to StartActivity and
 * finishes, and "activity_shdow_out" cancels the calibration.
 */
package com.sytenia.phonecontrol.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CalibReceiver extends BroadcastReceiver {
	final CoordinateCalibActivity activity;
	
	CalibReceiver(CoordinateCalibActivity calibActivity) {
		this.activity = calibActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (action.equals("activity_coordinate_calib_start")) {
			// The message content is ignored because CalibHandler only counts arrivals, so each
			// start broadcast moves exactly one point forward.
			activity.handler.sendEmptyMessage(0);
		} else if (action.equals("activity_coordinate_calib_end")) {
			Intent startActivityIntent = new Intent();
			startActivityIntent.setClass(activity, StartActivity.class);
			activity.startActivity(startActivityIntent);
			activity.finish();
		} else if (action.equals("activity_hid_profile_disconnected") ||
			action.equals("activity_communicate_with_host_error")) {
			Intent startActivityIntent = new Intent();
			startActivityIntent.setClass(activity, StartActivity.class);
			activity.startActivity(startActivityIntent);
			activity.finish();
		} else if (action.equals("activity_shdow_out")) {
			activity.cancelCalibration();
		}

	}

}
