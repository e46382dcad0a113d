/*
 * Pager adapter over a list of page views: each page serves as its own key, is added to the
 * ViewPager at index 0 when instantiated and removed when destroyed, so isViewFromObject is plain
 * identity. A null list counts as zero pages.
 */
package com.sytenia.phonecontrol.activity;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public class GuidePagerAdapter extends PagerAdapter {

	private ArrayList pages;

	public GuidePagerAdapter(ArrayList pages) {

		this.pages = pages;

	}

	@Override
	public int getCount() {

		return pages != null ? pages.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {

		return view == object;

	}

	@Override
	public Object instantiateItem(View view, int position) {

		((ViewPager) view).addView((View) pages.get(position), 0);

		return pages.get(position);
	}

	@Override
	public void destroyItem(View view, int position, Object object) {

		((ViewPager) view).removeView((View) pages.get(position));

	}

}
