/*
 * Handles list taps in ItemPopupWindow by closing the popup and then passing the tapped item to
 * its listener.
 */
package com.sytenia.phonecontrol.popup;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {
	final ItemPopupWindow owner;

	ItemClickListener(ItemPopupWindow popup) {
		owner = popup;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Dismissing first closes the popup even when no listener is set.
		owner.dismiss();
		if (owner.listener != null) {
			owner.listener.onItemChosen(
					(PopupItem) owner.items.get(position), position);
		}
	}
}
