/*
 * Callback for a tapped popup row, given the item and its list position.
 */
package com.sytenia.phonecontrol.popup;

public interface ItemChoiceListener {
	void onItemChosen ( PopupItem item, int index );
}
