/*
 * Runs a five-point touch calibration on a full-screen CalibView. When the activity resumes with
 * AppState.calibRequested set, it broadcasts a calibration request. After that, each start
 * broadcast makes CalibHandler advance pointIndex, this class broadcast that point's coordinates,
 * and the view redraw the cross there. CalibReceiver leaves for StartActivity on an end signal, a
 * disconnection or a host error, while Back or "activity_shdow_out" cancel through
 * cancelCalibration. onCreate measures the screen size, margin and status bar height once and
 * shares them with the view and handler through package-private fields.
 */
package com.sytenia.phonecontrol.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.sytenia.phonecontrol.common.AppState;
import com.sytenia.phonecontrol.common.ToastHelper;

import java.lang.reflect.Field;

public class CoordinateCalibActivity extends Activity {

	private final String tag = "CoordinateCalibActivity";
	/**
	 * Index of the shown point, 0..4 in the order of pointNames; onResume sets it to -1 so that
	 * the first start message moves it to 0.
	 */
	int pointIndex;
	/**
	 * Labels sent in the "position" extra, indexed by the point index.
	 */
	private final String[] pointNames = new String[] {"LUP", "RUP", "RDW", "LDW", "CNT" };
	private CalibReceiver receiver;
	private IntentFilter intentFilter;
	private int statusBarHeight;
	private int posX;
	private int posY;
	int screenWidth;
	int screenHeight;
	int pointMargin;
	Paint paint;
	CalibView calibView;
	private final int indexLeftUp = 0;
	private final int indexRightUp = 1;
	private final int indexRightDown = 2;
	private final int indexLeftDown = 3;
	private final int indexCenter = 4;
	private ToastHelper toastHelper;

	@SuppressLint("HandlerLeak")
	Handler handler = new CalibHandler(this);

	/**
	 * Takes the top of the window's visible frame as the status bar height. If that is 0, it reads
	 * status_bar_height from the internal dimen class by reflection. A failed lookup only prints
	 * the stack trace and returns 0.
	 */
	private int getStatusBarHeight(Context context) {

		Rect frame = new Rect();

		((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

		int statusBarHeight = frame.top;

		if (statusBarHeight == 0) {

			try {

	            Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = context.getResources().getDimensionPixelSize(x);

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}

		}

		return statusBarHeight;

	}

	private void setupCalibration() {

        // get status bar height
        statusBarHeight = getStatusBarHeight(CoordinateCalibActivity.this);

		// get display metrics
		DisplayMetrics metrics = new DisplayMetrics();
		CoordinateCalibActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.screenWidth = metrics.widthPixels;
		// The content height excludes the status bar, and sendCalibrationPoint adds the bar height
		// back to each y it sends.
		this.screenHeight = metrics.heightPixels - statusBarHeight;

		// The margin is a fifth of the shorter of width and content height, so on 1080 × 1848 the
		// corner points sit 216 px in from each edge.
		if (this.screenWidth>this.screenHeight) {
			this.pointMargin = this.screenHeight / 5;
		} else {
			this.pointMargin = this.screenWidth / 5;
		}
		this.paint = new Paint();
		this.paint.setColor(Color.RED);  
		this.paint.setStrokeWidth(3);
		this.paint.setAntiAlias(true);  
		this.paint.setDither(true);  

		calibView = new CalibView(this, CoordinateCalibActivity.this);
		
		this.toastHelper = new ToastHelper(this);

		this.posX = 0;  
		this.posY = 0;  

	}

	/**
	 * Broadcasts the cancel action to the service. It then gives the same Intent a target class to
	 * open StartActivity, with the action still set, before finishing.
	 */
	final void cancelCalibration() {
		Intent intent = new Intent();  
		intent.setAction("service_coordinate_calib_cancel");
		sendBroadcast(intent);
		intent.setClass(CoordinateCalibActivity.this, StartActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The sent y is the content position plus statusBarHeight. With a 72 px bar and a margin of
	 * 216, the left-up point goes out as 216, 288. An index outside 0..4 resends the previous posX
	 * and posY.
	 */
	protected void sendCalibrationPoint(int pointIndex) {

		if (pointIndex==indexLeftUp) {
			this.posX = pointMargin;
			this.posY = pointMargin + statusBarHeight;
		} else if (pointIndex==indexRightUp) {
			this.posX = screenWidth - pointMargin;
			this.posY = pointMargin + statusBarHeight;
		} else if (pointIndex==indexRightDown) {
			this.posX = screenWidth - pointMargin;
			this.posY = screenHeight - pointMargin + statusBarHeight;
		} else if (pointIndex==indexLeftDown) {
			this.posX = pointMargin;
			this.posY = screenHeight - pointMargin + statusBarHeight;
		} else if (pointIndex==indexCenter) {
			this.posX = screenWidth / 2;
			this.posY = screenHeight / 2 + statusBarHeight;
		}
		Intent intent = new Intent();
		intent.setAction("service_coordinate_calib_pos_send");
		intent.putExtra("calib_posx", this.posX);
		intent.putExtra("calib_posy", this.posY);
		intent.putExtra("position", this.pointNames[this.pointIndex]);
		sendBroadcast(intent);
		Log.i(tag, "Coordinate correct point :" + pointIndex);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setupCalibration();

		// add calibration view
		CoordinateCalibActivity.this.setContentView(calibView);

		// register broadcast receiver
		this.receiver = new CalibReceiver(this);
		this.intentFilter = new IntentFilter();
		this.intentFilter.addAction("activity_coordinate_calib_start");
		this.intentFilter.addAction("activity_coordinate_calib_end");
		this.intentFilter.addAction("activity_communicate_with_host_error");
		this.intentFilter.addAction("activity_hid_profile_disconnected");
		this.intentFilter.addAction("activity_shdow_out");
		// From TIRAMISU on, the receiver is registered as not exported, which limits which
		// senders' broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(this.receiver, this.intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(this.receiver, this.intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is created in onCreate, so it is null only if onCreate stopped before that
		// point.
		if (this.receiver!=null) {
			unregisterReceiver(this.receiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  

		// Back cancels calibration and then still passes the key to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {  

			this.cancelCalibration();

		}  

		return super.onKeyDown(keyCode, event);  

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is consumed once, so coming back to this activity later does not restart
		// calibration. The -1 index draws no cross until the first start broadcast advances it to
		// 0.
		if (AppState.calibRequested) {
			AppState.calibRequested = false;
			this.pointIndex = -1;
			Intent intent = new Intent();
			intent.setAction("service_coordinate_calib_request");
			sendBroadcast(intent);
			this.toastHelper.show("觸摸車機螢幕十字點 \n開始座標校正", Toast.LENGTH_LONG);
		}
	}
}
