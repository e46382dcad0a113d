/*
 * Draws one red cross for the current calibration point, reading pointIndex, pointMargin, the
 * screen size and the paint from the activity's fields. Each cross is a horizontal and a vertical
 * line crossing at the target. The corner targets sit pointMargin in from the edges, and the fifth
 * target sits at the centre. CalibHandler invalidates the view after each index change, and that
 * reruns onDraw.
 */
package com.sytenia.phonecontrol.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

class CalibView extends View {
	final CoordinateCalibActivity activity;
	public CalibView(CoordinateCalibActivity calibActivity, Context context) {
		super(context);
		this.activity = calibActivity;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Half the arm length: each line runs from the centre minus crossSize to the centre plus
		// crossSize, 50 pixels in all.
		int crossSize = 25;
		// point index: 0 left up, 1 right up, 2 right down, 3 left down, 4 center
		if (this.activity.pointIndex==0) {
			canvas.drawLine(
					(this.activity.pointMargin - crossSize),
					this.activity.pointMargin,
			        (this.activity.pointMargin + crossSize),
			        this.activity.pointMargin,
			        this.activity.paint);
			canvas.drawLine(
					this.activity.pointMargin,
					(this.activity.pointMargin - crossSize),
					this.activity.pointMargin,
			        (this.activity.pointMargin + crossSize),
			        this.activity.paint);
		} else if (this.activity.pointIndex==1) {
			// The right-side x is screenWidth minus pointMargin. With a width of 1080 and a margin
			// of 216, the cross centres at x 864 and spans 839 to 889.
			canvas.drawLine(
					(this.activity.screenWidth - (this.activity.pointMargin + crossSize)),
					this.activity.pointMargin,
					(this.activity.screenWidth - (this.activity.pointMargin - crossSize)),
			        this.activity.pointMargin,
			        this.activity.paint);
			canvas.drawLine(
					(this.activity.screenWidth - this.activity.pointMargin),
					(this.activity.pointMargin - crossSize),
					(this.activity.screenWidth - this.activity.pointMargin),
			        (this.activity.pointMargin + crossSize),
			        this.activity.paint);
		} else if (this.activity.pointIndex==2) {
			// sendCalibrationPoint adds statusBarHeight to the y it broadcasts, but the drawing
			// here uses screenHeight without that offset.
			canvas.drawLine(
					(this.activity.screenWidth - (this.activity.pointMargin + crossSize)),
					this.activity.screenHeight - this.activity.pointMargin,
					(this.activity.screenWidth - (this.activity.pointMargin - crossSize)),
			        this.activity.screenHeight - this.activity.pointMargin,
			        this.activity.paint);
			canvas.drawLine(
					(this.activity.screenWidth - this.activity.pointMargin),
					(this.activity.screenHeight - (this.activity.pointMargin + crossSize)),
					(this.activity.screenWidth - this.activity.pointMargin),
			        (this.activity.screenHeight - (this.activity.pointMargin - crossSize)),
			        this.activity.paint);
		} else if (this.activity.pointIndex==3) {
			canvas.drawLine(
					(this.activity.pointMargin - crossSize),
					this.activity.screenHeight - this.activity.pointMargin,
			        (this.activity.pointMargin + crossSize),
			        this.activity.screenHeight - this.activity.pointMargin,
			        this.activity.paint);
			canvas.drawLine(
					(this.activity.pointMargin),
					(this.activity.screenHeight - (this.activity.pointMargin + crossSize)),
					(this.activity.pointMargin),
			        (this.activity.screenHeight - (this.activity.pointMargin - crossSize)),
			        this.activity.paint);
		} else if (this.activity.pointIndex==4) {
			// Integer division: a 1080 × 2000 area centres the cross at 540, 1000.
			canvas.drawLine(
					(this.activity.screenWidth / 2) - crossSize,
					(this.activity.screenHeight / 2),
					(this.activity.screenWidth / 2) + crossSize,
					(this.activity.screenHeight / 2),
			        this.activity.paint);
			canvas.drawLine(
					(this.activity.screenWidth / 2),
					(this.activity.screenHeight / 2) - crossSize,
					(this.activity.screenWidth / 2),
			        (this.activity.screenHeight / 2) + crossSize,
			        this.activity.paint);
		}
		super.onDraw(canvas);
	}
}
