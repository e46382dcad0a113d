/*
 * Shows a four-page first-use guide: three pages share one layout with different backgrounds, and
 * the last page holds the start button. A row of four dots mirrors the current page, with the
 * current dot disabled. Tapping a dot moves the pager, and swipes come back through
 * onPageSelected, so both paths update the same dot state. Releasing the start button clears
 * AppState.startupChecked, which FirstUseCheckTask reads, and opens StartActivity.
 */
package com.sytenia.phonecontrol.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sytenia.phonecontrol.R;
import com.sytenia.phonecontrol.common.AppState;

import java.util.ArrayList;

public class UserGuideActivity extends Activity implements ViewPager.OnPageChangeListener,
		View.OnClickListener, View.OnTouchListener {

	private ViewPager viewPager;
	private GuidePagerAdapter pagerAdapter;
	private ArrayList pageViews;
	private ImageView[] dots;
	/**
	 * Static, so one value is shared across instances; setupDots resets it to 0 each time the
	 * guide is built.
	 */
	private static int currentPage = 0;
	private View firstPage;
	private View secondPage;
	private View thirdPage;
	private View lastPage;
	private ImageView firstBg;
	private ImageView secondBg;
	private ImageView thirdBg;
	private Button startButton;

	@SuppressLint("InflateParams")
	private void initViews() {
		firstPage = LayoutInflater.from(this).inflate(R.layout.user_guide_view1,
				null);
		secondPage = LayoutInflater.from(this).inflate(R.layout.user_guide_view1,
				null);
		thirdPage = LayoutInflater.from(this).inflate(R.layout.user_guide_view1,
				null);
		lastPage = LayoutInflater.from(this).inflate(R.layout.user_guide_view2,
				null);

		firstBg = (ImageView) firstPage.findViewById(R.id.guide_view1_bg);
		secondBg = (ImageView) secondPage.findViewById(R.id.guide_view1_bg);
		thirdBg = (ImageView) thirdPage.findViewById(R.id.guide_view1_bg);

		startButton = (Button) lastPage.findViewById(R.id.first_use_btn);

		this.firstBg.setBackgroundResource(R.drawable.fisrt_guide_1);
		this.secondBg.setBackgroundResource(R.drawable.fisrt_guide_2);
		this.thirdBg.setBackgroundResource(R.drawable.fisrt_guide_3);

		startButton.setOnTouchListener(this);

		pageViews = new ArrayList();
		viewPager = (ViewPager) findViewById(R.id.first_use_viewpager);
		pagerAdapter = new GuidePagerAdapter(pageViews);

		// setupPager needs pageViews, viewPager and pagerAdapter created above, because it fills
		// the list before attaching the adapter.
		setupPager();
	}

	private void setupPager() {
		pageViews.add(firstPage);
		pageViews.add(secondPage);
		pageViews.add(thirdPage);
		pageViews.add(lastPage);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		setupDots();
	}

	private void setupDots() {

		LinearLayout layoutDots = (LinearLayout) findViewById(R.id.first_use_layout);
		dots = new ImageView[4];

		// 循环给数组赋值，即循环找到这些圆点图片
		for (int i = 0; i < dots.length; i++) {
			// The dots are the first four children of the layout in page order, and each tag holds
			// the page index that onClick uses.
			dots[i] = (ImageView) layoutDots.getChildAt(i);
			dots[i].setEnabled(true);// 都设为true
			dots[i].setTag(i);
			dots[i].setOnClickListener(this);
		}

		currentPage = 0;
		// A disabled dot marks the current page; selectDot keeps exactly one dot disabled.
		dots[currentPage].setEnabled(false);
	}

	private void goToPage(int toPage) {
		if (toPage >= 0 && toPage < 4) {
			viewPager.setCurrentItem(toPage);
		}
	}

	private void selectDot(int position) {

		// Ignores out-of-range pages and repeats, since a repeat would re-enable the dot it just
		// disabled. Moving from 0 to 2 disables dot 2 and enables dot 0.
		if ((position < 0) || (position > 3) || (currentPage == position)) {
			return;
		}

		dots[position].setEnabled(false);
		dots[currentPage].setEnabled(true);
		currentPage = position;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_guide);

        // setup views
		initViews();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	public void onPageSelected(int position) {
		this.selectDot(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		this.goToPage(position);
		// If the pager also reports the move through onPageSelected, the currentPage check turns
		// that second call into a no-op.
		this.selectDot(position);

	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches from other views are consumed with no effect.
		if (v.getId() != R.id.first_use_btn) {
			return true;
		}

		// A press swaps in the pressed image, and a release restores it and leaves the guide.
		// Returning true keeps the rest of the gesture coming here.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startButton
					.setBackgroundResource(R.drawable.fisrt_guide_btn_2);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {

			startButton
					.setBackgroundResource(R.drawable.fisrt_guide_btn_1);

			AppState.startupChecked = false;

			Intent intent = new Intent();

			intent.setClass(UserGuideActivity.this, StartActivity.class);

			startActivity(intent);

			finish();

		}
		return true;
	}
}
