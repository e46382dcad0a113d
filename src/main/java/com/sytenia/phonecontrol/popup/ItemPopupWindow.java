/*
 * A focusable popup that lists icon-and-text choices and is shown below an anchor view near the
 * screen's right edge. addItem appends to items and marks the adapter dirty. showAnchoredTo builds
 * a fresh ItemAdapter only when the list is dirty, then places the window. Row taps go to
 * ItemClickListener, which dismisses the popup and forwards the item to the listener given to
 * setListener. ItemAdapter and ItemClickListener read items, context and listener straight from
 * this window.
 */
package com.sytenia.phonecontrol.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.sytenia.phonecontrol.R;

import java.util.ArrayList;

public class ItemPopupWindow extends PopupWindow {

	ArrayList items;
	Context context;
	ItemChoiceListener listener;
	private Rect anchorRect;
	private int gravity;
	protected final int margin = 10;
	private ListView listView;
	private final int[] location = new int[2];
	/**
	 * Set by addItem and cleared by refreshAdapter, so items added while the popup is open appear
	 * only at the next showAnchoredTo.
	 */
	private boolean adapterDirty;

	private int screenWidth;

	@SuppressLint("InflateParams")
	public ItemPopupWindow(Context p_context, int p_width, int p_height) {
		super();
		context = p_context;
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);

		// Screen width is read only once, here. A later rotation does not change the width that
		// showAnchoredTo places the popup by.
		screenWidth = ScreenUtil.getScreenWidth(p_context);

		setWidth(p_width);
		setHeight(p_height);
		// A non-null background lets outside touches dismiss the popup on older platform versions.
		setBackgroundDrawable(new BitmapDrawable());
		
		View uiPopupWin = LayoutInflater.from(p_context).inflate(
				R.layout.popup_window, null);
		
		setContentView(uiPopupWin);
		initFields();
		initList();
	}

	private void initFields() {
		anchorRect = new Rect();
		gravity = Gravity.NO_GRAVITY;
		items = new ArrayList();
	}

	private void initList() {
		View mRoot = getContentView();
		listView = (ListView) mRoot.findViewById(R.id.pop_list);
		listView.setOnItemClickListener(new ItemClickListener(this));
	}

	private void refreshAdapter() {
		adapterDirty = false;
		// A new adapter makes the list reread items from scratch.
		listView.setAdapter(new ItemAdapter(this));
	}

	public void showAnchoredTo(View parentView) {

		parentView.getLocationOnScreen(location);
		// Of this rectangle only the bottom edge is used below.
		anchorRect.set(location[0], location[1], location[0]
				+ parentView.getWidth(), location[1] + parentView.getHeight());
		if (adapterDirty) {
			refreshAdapter();
		}
		// In either orientation, x is screen width minus margin minus half the popup width, and y
		// is the anchor's bottom edge. For example, x = 1280 - 10 - 300/2 = 1120.
		this.showAtLocation(parentView, gravity, screenWidth - margin
				- getWidth() / 2, anchorRect.bottom);
		
	}

	public void addItem(PopupItem item) {
		// Null items are ignored and leave the adapter state unchanged.
		if (item != null) {
			items.add(item);
			adapterDirty = true;
		}
	}

	public void setListener(ItemChoiceListener listener) {
		this.listener = listener;
	}
}
