/*
 * Builds one centred custom toast from the toast layout once and reuses it. show only replaces the
 * text and duration before calling Toast.show, so each call reuses the same Toast object.
 */
package com.sytenia.phonecontrol.common;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sytenia.phonecontrol.R;

public class ToastHelper {
	private Context context = null;
	private View view = null;
	private Toast toast = null;
	private TextView textView = null;

	public ToastHelper(Context _context) {
		this.context = _context;
		this.view = LayoutInflater.from(this.context).inflate(R.layout.toast,
				null);
		this.textView = (TextView) this.view
				.findViewById(R.id.text_toastt);
		this.toast = new Toast(this.context);
		this.toast.setGravity(Gravity.CENTER, 0, 0);
		this.toast.setView(this.view);

	}

	public void show(String message, int duration) {
		textView.setText(message);
		toast.setDuration(duration);
		toast.show();
	}

}
