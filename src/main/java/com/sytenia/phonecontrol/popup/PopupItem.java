/*
 * Row data for ItemPopupWindow: the label, and an icon loaded once from a drawable resource at
 * construction.
 */
package com.sytenia.phonecontrol.popup;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class PopupItem {
	public CharSequence text;
	public Drawable icon;

	public PopupItem(Context p_context, CharSequence p_text, int p_resId) {
		text = p_text;
		icon = p_context.getResources().getDrawable(p_resId);
	}
}
