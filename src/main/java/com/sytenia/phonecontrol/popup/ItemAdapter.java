/*
 * Supplies the rows of ItemPopupWindow's list and reads the owner's items list on every call, so
 * its count always matches the current list. Each row is a single-line white TextView with the
 * item's icon on its left.
 */
package com.sytenia.phonecontrol.popup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class ItemAdapter extends BaseAdapter {

	final ItemPopupWindow owner;

	ItemAdapter(ItemPopupWindow popup) {
		owner = popup;
	}

	@Override
	public int getCount() {
		return owner.items.size();
	}

	@Override
	public Object getItem(int position) {
		return owner.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		TextView text = null;
		// A new TextView is built only when there is no recycled row. A recycled row can be cast
		// back to TextView because this adapter returns nothing else.
		if (convertView == null) {
			text = new TextView(owner.context);
			text.setTextColor(owner.context.getResources().getColor(
					android.R.color.white));
			text.setTextSize(14);
			text.setGravity(android.view.Gravity.CENTER_VERTICAL);
			text.setPadding(0, 10, 0, 10);
			text.setSingleLine(true);
			v = text;
		} else {
			text = (TextView) (v = convertView);
		}
		PopupItem item = (PopupItem) owner.items.get(position);
		// Text and icon are set on every call because a recycled row may still show another item.
		text.setText(item.text);
		text.setCompoundDrawablePadding(10);
		text.setCompoundDrawablesWithIntrinsicBounds(item.icon, null,
				null, null);
		return v;
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(position);
	}
}
