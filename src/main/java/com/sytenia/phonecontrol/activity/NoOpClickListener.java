/*
 * Dialog click handler whose onClick does nothing; the StartActivity it stores is not read here.
 */
package com.sytenia.phonecontrol.activity;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {

	final StartActivity activity;
	
	NoOpClickListener(StartActivity startActivity) {
		this.activity = startActivity;
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

}
