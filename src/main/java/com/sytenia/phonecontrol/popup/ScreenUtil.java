/*
 * Asks the context's window service for its default display, fills a fresh DisplayMetrics from it
 * and returns only the pixel width; height and density are dropped.
 */
package com.sytenia.phonecontrol.popup;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Width of the default display in pixels.
 */
public class ScreenUtil {

	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
}
